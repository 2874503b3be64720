/*
 * Keeps an analog output's on flag and level packed in one Integer state, builds its on and off
 * commands, and unpacks the state for the UI; the static state list and resource map describe the
 * two simple states for every instance.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Analog output with an on/off switch and a level in percent. The controller reports
 * "<0|1> <level>"; the state is (level << 8) | ON or OFF.
 */
public class AnalogOutput extends Switch {

	public static final Integer ON = 1;
	public static final Integer OFF = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(ON);
		_states_LIST.add(OFF);
		_states_MAP.put(ON, R.string.Resource_AnalogOutput_StateName1);
		_states_MAP.put(OFF, R.string.Resource_AnalogOutput_StateName2);
	}

	public AnalogOutput() {
		super();
		setType(NVModel.EL_TYPE_ANALOGOUTPUT);

		_images_to_states_MAP.add(ON);
		_images_to_states_MAP.add(OFF);

		this.saveState(OFF);
		this.saveState(OFF);
	}

	/**
	 * Sends the level with the switch-on, e.g. on(60) gives "<src> on 60\0".
	 */
	public String on(int value) {
		return getActionCommand("on " + value);
	}

	public String off() {
		return getActionCommand("off");
	}

	public boolean isOn() {
		return ON.equals(getSimpleState(0));
	}

	public Integer getValue() {
		return getState(0) >> 8;
	}

	@Override
	protected Integer parseState(String[] fields) {
		final int value = Integer.parseInt(fields[1]);
		setInfo(value + "%");
		// Example: reply "1 75" gives 75 << 8 | 1 = 19201; getValue then gives 75 and
		// getSimpleState gives 1.
		return (value << 8) | (fields[0].equals("1") ? ON : OFF);
	}

	@Override
	public Integer getSimpleState(Integer s) {
		return getState(s) & 0xFF;
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
