package com.calnenix.mobile.analytics.utils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is complete from the start: get never blocks and returns the value it was built
 * with, and it cannot be cancelled.
 */
public class CalnenixFuture<T> implements Future<T> {
	private final T _value;

	public CalnenixFuture(T value) {
		_value = value;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	public T get() {
		return _value;
	}

	public T get(long timeout, TimeUnit unit) {
		return _value;
	}
}
