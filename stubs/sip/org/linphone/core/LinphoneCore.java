package org.linphone.core;

/**
 * Stand-in for the SIP library (which is on no registry): the core sends no SIP, it only keeps
 * the call it is asked to make until that call is terminated, so a test can read it.
 */
public class LinphoneCore {
	private LinphoneAddress callAddress = null;

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	public synchronized void inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
		// Params are ignored here; Linphone applies them to the new call.
		callAddress = to;
	}

	/**
	 * The address of the current call, or null when there is none.
	 */
	public synchronized LinphoneAddress getCallAddress() {
		return callAddress;
	}

	/**
	 * Ends the current call; does nothing when there is none.
	 */
	public synchronized void terminateCall() {
		callAddress = null;
	}

	/**
	 * Ends the current call; the core is not used after this.
	 */
	public void destroy() {
		terminateCall();
	}
}
