/*
 * Lazily created singleton that places outgoing calls through the LinphoneCore returned by
 * LinphoneMiniManager.getLc(), starting from its default call parameters with video switched off.
 * getInstance is synchronized, so concurrent first calls share one instance.
 */
package org.linphone.mini;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class CallMiniManager {
	private static CallMiniManager instance;

	private CallMiniManager() {
	}

	public final static synchronized CallMiniManager getInstance() {
		if (instance == null)
			instance = new CallMiniManager();
		return instance;
	}

	/**
	 * LinphoneCoreException from the core is passed straight to the caller.
	 */
	public void inviteAddress(LinphoneAddress lAddress) throws LinphoneCoreException {
		LinphoneCore lc = LinphoneMiniManager.getLc();
		LinphoneCallParams params = lc.createDefaultCallParameters();
		params.setVideoEnabled(false);
		lc.inviteAddressWithParams(lAddress, params);		
	}
}
