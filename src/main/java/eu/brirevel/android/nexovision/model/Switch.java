package eu.brirevel.android.nexovision.model;

import android.text.TextUtils;

/**
 * Base of every element the controller reports on. The controller knows it by its source, the
 * resource name of the "system T" listing. Commands are "<src> <args>\0"; the controller answers
 * the query "<src> ?\0" through "get" with "~00000000:~<src> <fields>", and parseResp hands the
 * fields of such a reply to parseState of the subclass.
 */
public abstract class Switch extends Element implements ISwitch {

	private String _source = null;
	private String _info = null;
	private boolean _updated = false;
	private boolean _needUpdate = false;
	private Object _control = null;

	public Switch() {
		super();
	}

	/**
	 * Returns the state for the reply fields, or null when they don't fit this type.
	 */
	protected abstract Integer parseState(String[] fields);

	public String getUpdateCommand() {
		return getActionCommand("?");
	}

	public boolean parseResp(String resp) {
		// The trailing space requires the whole source to match, so "L1" does not take the replies
		// for "L10".
		final String prefix = "~00000000:~" + getSource() + " ";
		if (getSource() == null || resp == null || !resp.startsWith(prefix))
			return false;
		try {
			// Fields are split on runs of spaces. parseState may read fields that are not there;
			// that exception is caught below.
			final Integer state = parseState(resp.substring(prefix.length()).trim().split(" +"));
			if (state == null)
				return false;
			// Only replies that parse to a state change the element.
			saveState(state);
			return true;
		} catch (NumberFormatException e) {
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	public String getActionCommand(String value) {
		// Every command ends with a NUL character.
		return getSource() + " " + value + "\0";
	}

	/**
	 * The controller has one command form, so the old form is the same.
	 */
	public String getActionOldCommand(String value) {
		return getActionCommand(value);
	}

	public void setUpdated(boolean isUpdated) {
		_updated = isUpdated;
	}

	public boolean isUpdated() {
		return _updated;
	}

	public void setNeedUpdate(boolean needUpdate) {
		_needUpdate = needUpdate;
	}

	public boolean doNeedUpdate() {
		return _needUpdate;
	}

	public Object getControl() {
		return _control;
	}

	public void setControl(Object control) {
		_control = control;
	}

	public String getInfo() {
		return _info;
	}

	public void setInfo(String info) {
		_info = info;
	}

	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	@Override
	public String toXML(String spec_attrs, String spec_tags) {
		// With no source set, the attribute holds the text "null".
		return super.toXML(" src=\"" + TextUtils.htmlEncode(String.valueOf(getSource())) + "\"" + (spec_attrs != null ? spec_attrs : ""), spec_tags);
	}
}
