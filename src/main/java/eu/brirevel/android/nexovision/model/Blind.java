/*
 * Maps the three blind movements to states, turns up, down and stop into controller commands, and
 * reads the movement back from replies. The inverted flag is applied on both paths and is saved in
 * the project XML, so a swapped blind stays swapped after a reload.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Blind driven up, down or stopped. The controller reports "up", "down" or "stop"; with inverted
 * logic the controller's up is the blind's down, both in the commands and in the reading.
 */
public class Blind extends Switch {

	public static final Integer UP = 1;
	public static final Integer DOWN = 2;
	public static final Integer STOP = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(UP);
		_states_LIST.add(DOWN);
		_states_LIST.add(STOP);
		_states_MAP.put(UP, R.string.Resource_Blind_StateName1);
		_states_MAP.put(DOWN, R.string.Resource_Blind_StateName2);
		_states_MAP.put(STOP, R.string.Resource_Blind_StateName3);
	}

	private boolean _invertedLogic = false;

	public Blind() {
		super();
		setType(NVModel.EL_TYPE_BLIND);

		_images_to_states_MAP.add(UP);
		_images_to_states_MAP.add(DOWN);
		_images_to_states_MAP.add(STOP);

		this.saveState(STOP);
		this.saveState(STOP);
	}

	public String up() {
		return getActionCommand(_invertedLogic ? "down" : "up");
	}

	public String down() {
		return getActionCommand(_invertedLogic ? "up" : "down");
	}

	/**
	 * Stop is the same command whether or not the logic is inverted.
	 */
	public String stop() {
		return getActionCommand("stop");
	}

	public boolean isRising() {
		return UP.equals(getState(0));
	}

	public boolean isLowering() {
		return DOWN.equals(getState(0));
	}

	public void setInvertedLogic(boolean inverted) {
		_invertedLogic = inverted;
	}

	public boolean isLogicInverted() {
		return _invertedLogic;
	}

	@Override
	protected Integer parseState(String[] fields) {
		if (fields[0].equals("stop"))
			return STOP;
		// Any other word returns null, so Switch.parseResp rejects the reply and keeps the old
		// state.
		if (!fields[0].equals("up") && !fields[0].equals("down"))
			return null;
		// The != flips the match when inverted: reply "up" gives UP normally and DOWN with
		// _invertedLogic true.
		return fields[0].equals("up") != _invertedLogic ? UP : DOWN;
	}

	@Override
	public String toXML(String spec_attrs, String spec_tags) {
		// The attribute goes before the subclass attributes, written as "true" or "false".
		return super.toXML(" invertLogic=\"" + _invertedLogic + "\"" + (spec_attrs != null ? spec_attrs : ""), spec_tags);
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
