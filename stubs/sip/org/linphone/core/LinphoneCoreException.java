package org.linphone.core;

/**
 * Stand-in for the SIP library (which is on no registry): the error a core or an address reports.
 */
public class LinphoneCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneCoreException(String message) {
		super(message);
	}
}
