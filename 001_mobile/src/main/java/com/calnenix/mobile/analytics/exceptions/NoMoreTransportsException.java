package com.calnenix.mobile.analytics.exceptions;

/**
 * Extends Exception directly, so a catch of CalnenixException does not catch it.
 */
public class NoMoreTransportsException extends Exception {

	public NoMoreTransportsException() {
		super();
	}

	public NoMoreTransportsException(String msg) {
		super(msg);
	}
}
