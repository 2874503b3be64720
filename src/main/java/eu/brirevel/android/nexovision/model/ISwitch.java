/*
 * Declares the contract for a switchable element: building update and action commands, parsing a
 * response string, and keeping separate updated and needs-update flags. It also holds a control
 * object, info text and a source, and serializes to XML.
 */
package eu.brirevel.android.nexovision.model;

public interface ISwitch extends IElement {

	public String getUpdateCommand();

	public void setUpdated(boolean isUpdated);

	public boolean isUpdated();

	public void setNeedUpdate(boolean needUpdate);

	public boolean doNeedUpdate();

	public boolean parseResp(String resp);

	/**
	 * Takes the same value argument as getActionCommand.
	 */
	public String getActionOldCommand(String value);
	
	public String getActionCommand(String value);

	public Object getControl();

	public void setControl(Object control);

	public String getInfo();

	public void setInfo(String info);

	public String getSource();

	public void setSource(String source);

	@Override
	public String toXML(String spec_attrs, String spec_tags);
}
