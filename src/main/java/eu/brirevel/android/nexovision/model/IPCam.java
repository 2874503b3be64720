/*
 * Models a camera element that has exactly one state. It holds a source string and a width/height
 * size. Its XML output writes src, size_x and size_y ahead of any attributes the caller passes,
 * then hands the result to Element.toXML.
 */
package eu.brirevel.android.nexovision.model;

import android.graphics.Point;
import android.text.TextUtils;

import eu.brirevel.android.nexovision.ui.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class IPCam extends Element {

	/**
	 * This is the only state code, so the static list and map below each contain just this one
	 * entry.
	 */
	private static Integer IPCAM_OK = 0;
	private static ArrayList<Integer> _states_LIST = new ArrayList<Integer>();
	/**
	 * Maps each state code to the string resource id of its display name.
	 */
	private static TreeMap<Integer, Integer> _states_MAP;

	static {
		_states_LIST.add(IPCAM_OK);
		_states_MAP = new TreeMap<Integer, Integer>();
		_states_MAP.put(IPCAM_OK, R.string.Resource_Camera_StateName);
	}

	private String _source;

	private Point _size;

	public IPCam() {
		super();
		setType(NVModel.EL_TYPE_CAMERA);

		_images_to_states_MAP.add(IPCAM_OK); // TODO: check if necessary
		_images_to_states_MAP.add(IPCAM_OK);

		this.saveState(IPCAM_OK);
		this.saveState(IPCAM_OK);
		// The size starts at 0x0, so toXML writes size_x="0" and size_y="0" until setSize is
		// called.
		_size = new Point(0, 0);
	}

	public void setSource(String src) {
		_source = src;
	}

	public String getSource() {
		return _source;
	}

	public void setSize(int width, int height) {
		_size = new Point(width, height);
	}

	public void setSize(Point size) {
		_size = size;
	}

	public Point getSize() {
		return _size;
	}

	@Override
	public String toXML(String spec_attrs, String spec_tags) {

		StringBuffer sa = new StringBuffer();

		// A null source is written as the literal text "null".
		sa.append(" src=\"" + TextUtils.htmlEncode(String.valueOf(getSource())) + "\"");
		sa.append(" size_x=\"" + getSize().x + "\"");
		sa.append(" size_y=\"" + getSize().y + "\"");

		// Caller attributes are appended after src and the two size attributes.
		if (spec_attrs != null) {
			sa.append(spec_attrs);
		}

		StringBuffer st = new StringBuffer();
		if (spec_tags != null) {
			st.append(spec_tags);
		}

		// A null spec_tags reaches Element.toXML as an empty string rather than null.
		return super.toXML(sa.toString(), st.toString());
	}

	/**
	 * Returns the shared static list itself, so a caller that changes it changes it for every
	 * IPCam.
	 */
	public static ArrayList<Integer> getStatesList() {
		return _states_LIST;
	}
	
	public static TreeMap<Integer, Integer> getStatesMap() {
		return _states_MAP;
	}


}
