/*
 * Read-only on/off input: replies "1" and "0" become ON and OFF, and it adds no command of its own
 * beyond those of Switch.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Read-only on/off input. The controller reports "1" (on) or "0" (off).
 */
public class Sensor extends Switch {

	public static final Integer ON = 1;
	public static final Integer OFF = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	/**
	 * Static, so every Sensor shares it: each state's name as a string resource.
	 */
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(ON);
		_states_LIST.add(OFF);
		_states_MAP.put(ON, R.string.Resource_Sensor_StateName1);
		_states_MAP.put(OFF, R.string.Resource_Sensor_StateName2);
	}

	public Sensor() {
		super();
		setType(NVModel.EL_TYPE_SENSOR);

		_images_to_states_MAP.add(ON);
		_images_to_states_MAP.add(OFF);

		this.saveState(OFF);
		this.saveState(OFF);
	}

	@Override
	protected Integer parseState(String[] fields) {
		// Other reply text returns null, so the reply is rejected and the last state kept.
		return fields[0].equals("1") ? ON : fields[0].equals("0") ? OFF : null;
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
