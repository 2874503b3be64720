package eu.brirevel.android.nexovision.model;

/**
 * Door videophone: a camera whose source is the videophone's host, with the picture's size.
 */
public class VidIP extends IPCam {

	/**
	 * Only the element type differs from IPCam.
	 */
	public VidIP() {
		super();
		setType(NVModel.EL_TYPE_VIDEOPHONE);
	}
}
