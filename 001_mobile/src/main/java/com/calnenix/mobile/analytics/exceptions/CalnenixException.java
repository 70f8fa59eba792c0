/*
 * Checked base exception holding only a message; the parameter, queue and timeout exceptions
 * extend it.
 */
package com.calnenix.mobile.analytics.exceptions;

public class CalnenixException extends Exception {

	private static final long serialVersionUID = 8747644258348111893L;

	public CalnenixException(String msg) {
		super(msg);
	}
}
