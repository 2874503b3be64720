package org.linphone.mini;

import android.content.Context;
import android.util.Log;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * Owns the SIP core of the videophone screen. The newest instance's core is the one getLc()
 * returns, which is where CallMiniManager places its calls.
 */
public class LinphoneMiniManager {
	private static LinphoneCore lc = null;
	private LinphoneCore mLc;

	public LinphoneMiniManager(Context c) {
		mLc = new LinphoneCore();
		// A second manager points the static core at its own core. An earlier manager still holds
		// and ends its own mLc.
		lc = mLc;
	}

	public static LinphoneCore getLc() {
		return lc;
	}

	/**
	 * Calls "to" ("user@host", "sip:" is added when missing); a bad address is only logged.
	 * The display name is not used.
	 */
	public void newOutgoingCall(String to, String displayName) {
		// to must not be null. A "sip:" prefix is only added, never checked further.
		if (!to.startsWith("sip:"))
			to = "sip:" + to;
		try {
			LinphoneAddress lAddress = new LinphoneAddress(to);
			CallMiniManager.getInstance().inviteAddress(lAddress);
		} catch (LinphoneCoreException e) {
			Log.e("LinphoneMiniManager", "Call to " + to + " failed", e);
		}
	}

	// Safe without a call: decline calls it before any call was placed.
	public void terminateCall() {
		mLc.terminateCall();
	}

	public void destroy() {
		mLc.destroy();
		// A newer screen's core stays in place.
		if (lc == mLc)
			lc = null;
	}
}
