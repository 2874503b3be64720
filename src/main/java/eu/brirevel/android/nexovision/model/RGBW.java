/*
 * Packs an RGBW light's three colour channels and its on flag into one state, builds the on, off
 * and set commands, and unpacks the colour for the UI. Unlike the level types it sets no info
 * text.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Colour light with channels on the 0..255 scale. The controller reports "<0|1> <r> <g> <b>";
 * the state is (((r << 8 | g) << 8 | b) << 1) | ON or OFF.
 */
public class RGBW extends Switch {

	public static final Integer ON = 1;
	public static final Integer OFF = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(ON);
		_states_LIST.add(OFF);
		_states_MAP.put(ON, R.string.Resource_RGBW_StateName1);
		_states_MAP.put(OFF, R.string.Resource_RGBW_StateName2);
	}

	public RGBW() {
		super();
		setType(NVModel.EL_TYPE_RGBW);

		_images_to_states_MAP.add(ON);
		_images_to_states_MAP.add(OFF);

		this.saveState(OFF);
		this.saveState(OFF);
	}

	public String on() {
		return getActionCommand("on");
	}

	public String off() {
		return getActionCommand("off");
	}

	public String set(int r, int g, int b) {
		// Channels go into the command as given, e.g. set(255, 128, 0) gives "<src> set 255 128
		// 0\0".
		return getActionCommand("set " + r + " " + g + " " + b);
	}

	public boolean isOn() {
		return ON.equals(getSimpleState(0));
	}

	public Integer[] getValue() {
		// Drops the flag bit, then takes 8 bits per channel: 33488897 gives 255, 128, 0.
		final int rgb = getState(0) >> 1;
		return new Integer[] { (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF };
	}

	@Override
	protected Integer parseState(String[] fields) {
		final int rgb = (Integer.parseInt(fields[1]) << 16) | (Integer.parseInt(fields[2]) << 8) | Integer.parseInt(fields[3]);
		// Example: "1 255 128 0" gives rgb 16744448, shifted to 33488896, then or 1 = 33488897;
		// the flag holds bit 0 alone.
		return (rgb << 1) | (fields[0].equals("1") ? ON : OFF);
	}

	@Override
	public Integer getSimpleState(Integer s) {
		return getState(s) & 1;
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
