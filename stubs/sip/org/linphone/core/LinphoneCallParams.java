package org.linphone.core;

/**
 * Stand-in for the SIP library (which is on no registry): the parameters of a call, of which
 * only the video flag is kept.
 */
public class LinphoneCallParams {
	private boolean videoEnabled = true;

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}
}
