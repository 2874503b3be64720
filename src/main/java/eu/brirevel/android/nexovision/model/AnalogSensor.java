package eu.brirevel.android.nexovision.model;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Read-only measurement. The controller reports the value, e.g. "21.5"; it is shown as the tile's
 * info, and folded into the state (hundredths) so that a new value notifies the listeners.
 */
public class AnalogSensor extends Switch {

	public static final Integer VALUE = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(VALUE);
		_states_MAP.put(VALUE, R.string.Resource_AnalogSensor_StateName);
	}

	public AnalogSensor() {
		super();
		setType(NVModel.EL_TYPE_ANALOGSENSOR);

		_images_to_states_MAP.add(VALUE);

		this.saveState(VALUE);
		this.saveState(VALUE);
	}

	@Override
	protected Integer parseState(String[] fields) {
		final float value = Float.parseFloat(fields[0]);
		setInfo(fields[0]);
		// For example, "21.5" becomes 2150. Only a change of the value matters here, not the
		// number itself.
		return Math.round(value * 100);
	}

	@Override
	public Integer getSimpleState(Integer s) {
		// Always VALUE, so the picture shown never changes with the reading.
		return VALUE;
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
