/*
 * Drives one activate, deactivate, activate cycle of an empty application subclass against the
 * test server and checks the lifecycle events it reports. Only the first activation counts as a
 * start, with first-visit and first-session flags. The later one reports foreground, and the
 * background event shares the start's session id.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnenix.mobile.rim.CalnenixUiApplication;

import java.util.Map;

import org.junit.Test;

/** The device activates and deactivates a CalnenixUiApplication subclass. */
public class AppLifecycleTest {

	/**
	 * Empty, so all lifecycle behavior checked here is inherited from CalnenixUiApplication.
	 */
	static class App extends CalnenixUiApplication {
	}

	@Test
	public void firstActivateStartsLaterOnesForegroundDeactivateBackground() throws Exception {
		TestEnv.startServer();
		TestEnv.loadConfig("wt_dc_app_name", "LifecycleApp");
		App app = new App();
		app.activate();
		app.deactivate();
		app.activate();

		Map<String, String> start = TestEnv.awaitEvent("/application/start");
		assertEquals("1", start.get("WT.vt_f_s"));
		assertEquals("1", start.get("WT.vt_f"));
		assertEquals("startup", start.get("WT.sys"));
		assertEquals("LifecycleApp", start.get("WT.a_nm"));
		Map<String, String> bg = TestEnv.awaitEvent("/application/background");
		assertEquals("background", bg.get("WT.sys"));
		assertNull(bg.get("WT.vt_f_s"));
		assertEquals("foreground", TestEnv.awaitEvent("/application/foreground").get("WT.sys"));
		// Exactly one start event, even though activate ran twice.
		assertEquals(1, TestEnv.events("/application/start").size());
		assertEquals(start.get("WT.vt_sid"), bg.get("WT.vt_sid"));
	}
}
