/*
 * Turns the alarm partition's three reported conditions into states and builds the arm or disarm
 * command, carrying the user's code, from the stored state.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Alarm partition, armed and disarmed with a code. The controller reports "armed", "disarmed" or
 * "alarm".
 */
public class Partition extends Switch {

	public static final Integer ARM = 1;
	public static final Integer DISARM = 0;
	/**
	 * ALARM is reached only from a reply; no command here sets it.
	 */
	public static final Integer ALARM = 2;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(ARM);
		_states_LIST.add(DISARM);
		_states_LIST.add(ALARM);
		_states_MAP.put(ARM, R.string.Resource_Partition_StateName1);
		_states_MAP.put(DISARM, R.string.Resource_Partition_StateName2);
		_states_MAP.put(ALARM, R.string.Resource_Partition_StateName3);
	}

	public Partition() {
		super();
		setType(NVModel.EL_TYPE_PARTITION);

		_images_to_states_MAP.add(ARM);
		_images_to_states_MAP.add(DISARM);
		_images_to_states_MAP.add(ALARM);

		this.saveState(DISARM);
		this.saveState(DISARM);
	}

	/**
	 * Arms a disarmed partition, and disarms an armed one or one in alarm.
	 */
	public String switchState(String code) {
		// Only DISARM leads to arming; ARM and ALARM both send disarm. Example: code "1234" on a
		// disarmed partition gives "<src> arm 1234\0".
		return getActionCommand((DISARM.equals(getState(0)) ? "arm " : "disarm ") + code);
	}

	@Override
	protected Integer parseState(String[] fields) {
		// Unknown words return null, so Switch.parseResp leaves the state alone; "alarm" is its
		// own state, not a kind of armed.
		return fields[0].equals("armed") ? ARM : fields[0].equals("alarm") ? ALARM : fields[0].equals("disarmed") ? DISARM : null;
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
