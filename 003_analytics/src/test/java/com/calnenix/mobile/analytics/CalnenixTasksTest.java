/*
 * Runs the collector's task objects directly through call() and checks their effects. Custom
 * config values reach the live config, and those marked to persist carry into a newly built
 * config. A custom session info is read back by the get task and then appears on the next sent
 * event. TasksApp's prepare step starts the server replacement fresh, and each test first waits
 * for the start event.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tasks, each run through call() as a caller would run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixTasksTest.TasksApp.class)
public class CalnenixTasksTest {

	public static class TasksApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			CalnenixAppSupport.freshServer(null);
		}
	}

	private final CalnenixDataCollector dc = CalnenixDataCollector.getInstance();

	@Before
	public void awaitStart() throws Exception {
		// the start event has been processed, so no session state changes behind the test's back
		assertNotNull(awaitEvent("/application/start", "TasksApp"));
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	@Test
	public void customConfigPersistsIntoTheNextConfig() throws Exception {
		// The boolean marks persistence: the session timeout of 45 is kept, while the burst size
		// of 77 is not.
		assertEquals(0, (int) new CalnenixTaskCustomConfig(dc, "wt_dc_session_timeout", "45", true).call());
		assertEquals(0, (int) new CalnenixTaskCustomConfig(dc, "wt_dc_burst_size", "77", false).call());
		try {
			// A non-numeric timeout makes call() throw IllegalArgumentException instead of
			// returning a code.
			new CalnenixTaskCustomConfig(dc, "wt_dc_session_timeout", "soon", true).call();
			fail("a bad value must reach the caller");
		} catch (IllegalArgumentException expected) {
		}

		// The config request task returns the live config object itself.
		CalnenixConfig live = new CalnenixTaskConfigRequest().call();
		assertSame(CalnenixDataCollector.getCurrentConfig(), live);
		assertEquals(45 * 60000L, live.getSessionTimeout());
		assertEquals(77, live.getBurstSize());

		CalnenixConfig next = new CalnenixConfig();
		assertEquals(45 * 60000L, next.getSessionTimeout());
		// The new config keeps the persisted 45 minutes and falls back to 50 for the burst size.
		assertEquals(50, next.getBurstSize());
		// the new config reset the live settings: point the running SDK at the server again
		for (Map.Entry<String, String> e : CalnenixAppSupport.appOverrides().entrySet()) {
			CalnenixConfig.ConfigSettings.getEnum(e.getKey()).setValueBypassValidation(e.getValue());
		}
	}

	@Test
	public void sessionInfoSetIsReadBackAndUsed() throws Exception {
		long now = System.currentTimeMillis();
		String visitor = "feedfacefeedfacefeedfacefeedface";
		// The values are set relative to now, at 5 s and 1 s earlier, and the same strings are
		// expected back.
		assertEquals(0, (int) new CalnenixTaskCustomSessionInfo(dc, visitor, String.valueOf(now - 5000),
				String.valueOf(now - 1000)).call());

		Map<String, String> info = new CalnenixTaskGetSessionInfo(dc).call();
		// The get task's keys use underscores, while the sent event's parameters use dots.
		assertEquals(visitor, info.get("WT_CO_F"));
		assertEquals(String.valueOf(now - 5000), info.get("WT_VTVS"));
		assertEquals(String.valueOf(now - 1000), info.get("WT_VT_F_TLH"));

		dc.onCustomEvent("/probe", "Probe", null);
		Map<String, String> probe = awaitEvent("/probe", "Probe");
		assertEquals(visitor, probe.get("WT.co_f"));
		assertEquals(String.valueOf(now - 5000), probe.get("WT.vtvs"));
	}
}
