package com.calnenix.mobile.analytics;

import com.calnenix.mobile.analytics.exceptions.CalnenixException;

/**
 * Checked, since it extends CalnenixException, so callers must catch or declare it.
 */
public class IllegalCalnenixParameterValueException extends CalnenixException {

	private static final long serialVersionUID = 4926246096251603279L;

	public IllegalCalnenixParameterValueException(String msg) {
		super(msg);
	}

}
