package com.calnenix.mobile.analytics.exceptions;

/**
 * Not a CalnenixException: it extends Exception, so it needs its own catch.
 */
public class WTConfigfileNotFoundException extends Exception {

	public WTConfigfileNotFoundException() {
		super();
	}

	public WTConfigfileNotFoundException(String msg) {
		super(msg);
	}
}
