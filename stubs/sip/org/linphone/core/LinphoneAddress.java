package org.linphone.core;

/**
 * Stand-in for the SIP library (which is on no registry): a SIP address "sip:[user@]host[:port]".
 */
public class LinphoneAddress {
	private String uri;

	/**
	 * Throws when the text is not a "sip:" address with a host.
	 */
	public LinphoneAddress(String uri) throws LinphoneCoreException {
		if (uri == null || !uri.startsWith("sip:") || uri.endsWith(":") || uri.endsWith("@"))
			throw new LinphoneCoreException("Not a SIP address: " + uri);
		this.uri = uri;
	}

	public String toString() {
		return uri;
	}
}
