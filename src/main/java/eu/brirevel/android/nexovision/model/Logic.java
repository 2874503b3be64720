/*
 * Logs each matching controller event for a logic element: parseResp compares a reply against the
 * configured event and, on a match, appends a timestamped line and sets the EVENTS state;
 * clearLastEvents empties the log and returns to NONE. The event and action are kept as text and
 * written into the project XML.
 */
package eu.brirevel.android.nexovision.model;

import android.text.TextUtils;

import eu.brirevel.android.nexovision.ui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Logic element: no switch, nothing polled. It records each time the controller reports its event
 * ("~00000000:event <event>"), keeping the time and the event's text.
 */
public class Logic extends Element {

	public static final Integer EVENTS = 1;
	public static final Integer NONE = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	private static TreeMap<Integer, Integer> _states_MAP = new TreeMap<Integer, Integer>();

	static {
		_states_LIST.add(EVENTS);
		_states_LIST.add(NONE);
		_states_MAP.put(EVENTS, R.string.Resource_Logic_StateName1);
		_states_MAP.put(NONE, R.string.Resource_Logic_StateName2);
	}

	private String _event = null;
	private String _action = null;
	private final List<String> _lastEvents = new ArrayList<String>();

	public Logic() {
		super();
		setType(NVModel.EL_TYPE_LOGIC);

		_images_to_states_MAP.add(EVENTS);
		_images_to_states_MAP.add(NONE);

		this.saveState(NONE);
		this.saveState(NONE);
	}

	public boolean parseResp(String resp) {
		// The reply must equal the whole line, not just start with it; a null or empty event never
		// matches.
		if (_event == null || _event.length() < 1 || !("~00000000:event " + _event).equals(resp))
			return false;
		// Local time of day only, e.g. "14:05:09 doorbell"; the list grows on each match until
		// clearLastEvents empties it.
		_lastEvents.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + _event);
		saveState(EVENTS);
		return true;
	}

	public Integer getState() {
		return getState(0);
	}

	public List<String> getLastEvents() {
		return _lastEvents;
	}

	public void clearLastEvents() {
		_lastEvents.clear();
		saveState(NONE);
	}

	public String getEvent() {
		return _event;
	}

	public void setEvent(String event) {
		_event = event;
	}

	public String getAction() {
		return _action;
	}

	public void setAction(String action) {
		_action = action;
	}

	@Override
	public String toXML(String spec_attrs, String spec_tags) {
		// Both values are HTML-escaped so quotes and ampersands stay valid inside the attribute; a
		// null is written as an empty attribute.
		return super.toXML(" event=\"" + (_event != null ? TextUtils.htmlEncode(_event) : "") + "\" action=\"" + (_action != null ? TextUtils.htmlEncode(_action) : "") + "\"" + (spec_attrs != null ? spec_attrs : ""), spec_tags);
	}

	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}

	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}
}
