/*
 * Sets the device name and carrier, then fires each event method of the collector once. For every
 * event the server received, it checks WT.sys, WT.dl, some parameters specific to that event, and
 * the device and application fields that all events carry. The expected table pairs each dcsuri
 * with these values, so an event method added to the calls needs a matching row.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Map;

import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.RadioInfo;

import org.junit.Test;

/** Every event call of the collector reaches the server with its parameters. */
public class EventCallsTest {

	@Test
	public void eachEventCallReachesTheServerWithItsParameters() throws Exception {
		// Static fields of the device API classes are set directly, so WT.dm and WT.dc have known
		// values.
		DeviceInfo.deviceName = "Bold9900";
		RadioInfo.networkName = "TestCarrier";
		TestEnv.startServer();
		TestEnv.loadConfig("wt_dc_app_name", "EventsApp");
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.Initialize();
		Hashtable custom = new Hashtable();
		// A non-ASCII character, spaces and an ampersand check that the value arrives unchanged
		// after encoding.
		custom.put("my_key", "caf\u00e9 & more");

		// With a null first argument the collector supplies the default dcsuri for each call, as
		// the table's first column shows.
		dc.onApplicationStart(null, null);
		dc.onApplicationError("ErrName", null);
		dc.onActivityStart("Act", null);
		dc.onActivityEnd("Act", null);
		dc.onActivityPause("Act", null);
		dc.onContentView(null, "Content", "view", null, "cg1");
		dc.onScreenView(null, "Screen", "view", null, "cg2");
		dc.onAdClickEvent(null, "Ad", "click", null, "ad1");
		// The null and empty names are dropped: WT.a_an becomes a;b and WT.a_ai gets one 1 for
		// each kept name.
		dc.onAdImpressionEvent(null, "Imp", "imp", null, new String[] { "a", null, "", "b" });
		dc.onSearchEvent(null, "Search", "search", null, "phrase", "12");
		dc.onProductView(null, "Product", "view", null, "cg3", "p1", "sku1");
		dc.onMediaEvent(null, "Media", "play", null, "cg4", "clip", "video", "start");
		dc.onConversionEvent(null, "Conv", "buy", null, "cg5", "order");
		dc.onButtonClick(null, "Button", "click", null);
		dc.onCustomEvent(null, "Custom", custom);
		dc.onApplicationBackground(null, null);
		dc.onApplicationForeground(null, null);
		dc.onApplicationTerminate(null, null);

		// WT.dl differs by family: 61 for application and activity calls, 60 for ad, media and
		// button, and 0 for the rest. Rows of length 3 check only WT.sys and WT.dl.
		String[][] expected = { // dcsuri, WT.sys, WT.dl, then key/value pairs
				{ "/application/start", "startup", "61", "WT.ti", "EventsApp", "WT.vt_f_s", "1" },
				{ "/application/error", "error", "61", "WT.ti", "ErrName" },
				{ "/activity/start", "start", "61", "WT.ti", "Act" },
				{ "/activity/end", "end", "61" },
				{ "/activity/pause", "pause", "61" },
				{ "/content/view", "content", "0", "WT.ev", "view", "WT.cg_n", "cg1" },
				{ "/screen/view", "screen", "0", "WT.ti", "Screen", "WT.cg_n", "cg2" },
				{ "/ad/click", "adclick", "60", "WT.a_an", "ad1", "WT.a_ac", "1", "WT.ev", "click" },
				{ "/ad/impression", "adimpression", "60", "WT.a_an", "a;b", "WT.a_ai", "1;1" },
				{ "/search", "search", "0", "WT.oss", "phrase", "WT.oss_r", "12" },
				{ "/product/view", "product", "0", "WT.pn_id", "p1", "WT.pn_sku", "sku1", "WT.cg_n", "cg3" },
				{ "/media", "media", "60", "WT.clip_ev", "start", "WT.clip_n", "clip", "WT.clip_t", "video" },
				{ "/conversion", "conversion", "0", "WT.conv", "order", "WT.si_cs", "1" },
				{ "/button", "button", "60", "WT.ev", "click" },
				{ "/custom", "custom", "0", "my_key", "caf\u00e9 & more" },
				{ "/application/background", "background", "61" },
				{ "/application/foreground", "foreground", "61" },
				{ "/application/terminate", "exit", "61" } };
		// Events are looked up by dcsuri, one row at a time.
		for (String[] x : expected) {
			Map<String, String> e = TestEnv.awaitEvent(x[0]);
			assertEquals(x[0], x[1], e.get("WT.sys"));
			assertEquals(x[0], x[2], e.get("WT.dl"));
			// Pairs start at index 3 and step by 2, so x[i] is a key and x[i + 1] its value.
			for (int i = 3; i < x.length; i += 2)
				assertEquals(x[0] + " " + x[i], x[i + 1], e.get(x[i]));
			// These three values are expected on every event.
			assertEquals("Bold9900", e.get("WT.dm"));
			assertEquals("TestCarrier", e.get("WT.dc"));
			assertEquals("EventsApp", e.get("WT.a_nm"));
		}
	}
}
