package com.calnenix.examples;

import static org.junit.Assert.assertTrue;

import com.calnenix.mobile.analytics.CalnenixDataCollector;
import com.calnenix.mobile.analytics.utils.CalnenixLogMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's Android example: Robolectric starts {@link AndroidExampleApp} (start event), then
 * a screen view and a custom event with a custom parameter are sent. Run it, with the data
 * collection server replacement listening, by
 * mvn -B -o -pl 003_analytics test -Dtest=AndroidExample -Dexample.dcUrl=http://127.0.0.1:8099/v1 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidExampleApp.class)
public class AndroidExample {

	@Test
	public void sendScreenViewAndCustomEvent() throws Exception {
		// the SDK's log (wt_dc_debug is on) tells when an event has been posted and answered
		List<String> log = new CopyOnWriteArrayList<String>();
		CalnenixDataCollector.getLog().addObserver((logger, message) -> log.add(((CalnenixLogMessage) message).getMessage()));

		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.onScreenView("/example/home", "Example home", "view", null, "Examples");
		Map<String, String> custom = new HashMap<String, String>();
		custom.put("example.param", "hello");
		dc.onCustomEvent("/example/custom", "Example custom event", custom);

		// events are sent one by one in call order, so the custom event is the last
		long end = System.currentTimeMillis() + 30000;
		while (!sent(log, "dcsuri=%2Fexample%2Fcustom") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("the custom event was not accepted by the server in 30 s", sent(log, "dcsuri=%2Fexample%2Fcustom"));
	}

	/**
	 * @return true when the event posted with this body part got a 200 answer
	 */
	private static boolean sent(List<String> log, String bodyPart) {
		boolean posted = false;
		for (String line : log) {
			if (line.contains("PostBody=")) {
				posted = line.contains(bodyPart);
			} else if (posted && line.startsWith("TransmitTask, code=200")) {
				return true;
			}
		}
		return false;
	}
}
