package com.calnenix.mobile.analytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Records an uncaught exception as an application error event, with the thread (WT.er_th) and
 * the stack trace (WT.er_st), then hands it on to the handler that was installed before.
 */
public final class CalnenixUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * How long to wait for the error event to be stored before handing on
	 */
	private static final long STORE_WAIT = 5000;

	private final Thread.UncaughtExceptionHandler _previousHandler;

	/**
	 * @param previousHandler the handler to hand on to; may be null
	 */
	public CalnenixUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
		_previousHandler = previousHandler;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter stackTrace = new StringWriter();
			ex.printStackTrace(new PrintWriter(stackTrace));
			String st = stackTrace.toString();
			if (st.length() > CalnenixParameterFactory.PARAM_VALUE_LENGTH) {
				st = st.substring(0, CalnenixParameterFactory.PARAM_VALUE_LENGTH);
			}
			Map<String, String> extraParams = new HashMap<String, String>();
			extraParams.put(CalnenixParameters.WT_ER_TH.toString(), thread.getName());
			extraParams.put(CalnenixParameters.WT_ER_ST.toString(), st);
			CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
			dc.onApplicationError(null, extraParams);
			dc.awaitSubmittedEvents(STORE_WAIT);
		} catch (Exception e) {
			CalnenixDataCollector.getLog().e("Error recording the uncaught exception", e);
		}
		if (_previousHandler != null) {
			_previousHandler.uncaughtException(thread, ex);
		}
	}
}
