package com.calnenix.mobile.analytics.exceptions;

/**
 * A CalnenixException, so handlers for that base type also catch it.
 */
public class QueueRejectedExecutionException extends CalnenixException {

	public QueueRejectedExecutionException(String msg) {
		super(msg);
	}

}
