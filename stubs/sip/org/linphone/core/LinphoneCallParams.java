package org.linphone.core;

/**
 * Stand-in for the SIP library (which is on no registry): the parameters of a call. The stand-in's
 * calls carry no media, so nothing of them is kept.
 */
public class LinphoneCallParams {

	public void setVideoEnabled(boolean enabled) {
	}
}
