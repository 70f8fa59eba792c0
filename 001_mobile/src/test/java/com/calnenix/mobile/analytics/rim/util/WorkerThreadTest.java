package com.calnenix.mobile.analytics.rim.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The event submission pool: a task that throws still ends its work, so waitDone returns. */
public class WorkerThreadTest {

	@Test
	public void aThrowingTaskStillEndsItsWork() throws Exception {
		ThreadPool pool = new ThreadPool(1, false);
		pool.assign(new MyCallable() {
			public Object execute() {
				throw new IllegalStateException("task failed");
			}
		});
		Thread waiter = new Thread(() -> pool.done.waitDone());
		waiter.start();
		waiter.join(5000);
		assertFalse("waitDone still blocked", waiter.isAlive());
	}
}
