/*
 * Models a thermostat whose one Integer state packs the setpoint in tenths of a degree above a
 * two-bit activity code. parseState writes that state, and getValue, getSimpleState, isActive and
 * isOn read it back. The static list and map give the three activity codes and their display
 * string resources. min and max bound the setpoint and are written into the XML as attributes.
 * activate and deactivate only build command strings through getActionCommand.
 */
package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Thermostat with a setpoint within min..max. The controller reports
 * "<active 0|1> <output on 0|1> <setpoint>"; the state is (setpoint in tenths << 2) | ACTIVE_ON,
 * ACTIVE_OFF or INACTIVE.
 */
public class Thermostat extends Switch {

	public static final Integer ACTIVE_ON = 1;
	public static final Integer ACTIVE_OFF = 2;
	public static final Integer INACTIVE = 0;
	/**
	 * The three activity codes in display order, with the string resource for each below.
	 */
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(ACTIVE_ON);
		_states_LIST.add(ACTIVE_OFF);
		_states_LIST.add(INACTIVE);
		_states_MAP.put(ACTIVE_ON, R.string.Resource_Thermostat_StateName1);
		_states_MAP.put(ACTIVE_OFF, R.string.Resource_Thermostat_StateName2);
		_states_MAP.put(INACTIVE, R.string.Resource_Thermostat_StateName3);
	}

	private Float _min = 10f;
	private Float _max = 30f;

	public Thermostat() {
		super();
		setType(NVModel.EL_TYPE_THERMOSTAT);

		// The image slots follow the same order as the state list: active and on, active and off,
		// inactive.
		_images_to_states_MAP.add(ACTIVE_ON);
		_images_to_states_MAP.add(ACTIVE_OFF);
		_images_to_states_MAP.add(INACTIVE);

		this.saveState(INACTIVE);
		this.saveState(INACTIVE);
	}

	public String activate(int setpoint) {
		return getActionCommand("activate " + setpoint);
	}

	public String deactivate() {
		return getActionCommand("deactivate");
	}

	public boolean isActive() {
		return !INACTIVE.equals(getSimpleState(0));
	}

	public boolean isOn() {
		return ACTIVE_ON.equals(getSimpleState(0));
	}

	public Float getValue() {
		// The arithmetic shift drops the two activity bits, so a state of 862 gives 862 >> 2 =
		// 215, which is 21.5 degrees; negative setpoints decode the same way.
		return (getState(0) >> 2) / 10f;
	}

	public Float getMin() {
		return _min;
	}

	public void setMin(float min) {
		_min = min;
	}

	public Float getMax() {
		return _max;
	}

	public void setMax(float max) {
		_max = max;
	}

	@Override
	protected Integer parseState(String[] fields) {
		// A setpoint field that is not a number throws NumberFormatException, and fewer than three
		// fields throws an index exception.
		final float value = Float.parseFloat(fields[2]);
		setInfo(value + "°C");
		final Integer simple = !fields[0].equals("1") ? INACTIVE : fields[1].equals("1") ? ACTIVE_ON : ACTIVE_OFF;
		// For "1 0 21.5" the code is ACTIVE_OFF (2) and the state is (215 << 2) | 2 = 862.
		return (Math.round(value * 10) << 2) | simple;
	}

	@Override
	public Integer getSimpleState(Integer s) {
		// Keeps only the low two bits, the activity code, so 862 & 3 = 2.
		return getState(s) & 3;
	}

	@Override
	public String toXML(String spec_attrs, String spec_tags) {
		return super.toXML(" min=\"" + _min + "\" max=\"" + _max + "\"" + (spec_attrs != null ? spec_attrs : ""), spec_tags);
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
