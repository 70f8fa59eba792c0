package com.calnenix.mobile.analytics.exceptions;

/**
 * Checked, and caught by any handler written for CalnenixException.
 */
public class TransmitTimeoutException extends CalnenixException {

	public TransmitTimeoutException(String msg) {
		super(msg);
	}

}
