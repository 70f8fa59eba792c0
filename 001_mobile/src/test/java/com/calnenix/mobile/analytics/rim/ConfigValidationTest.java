/*
 * Loads one good dcsid and url, followed by a series of bad ones, in a single load. It checks that
 * the good values survive and that each bad value gets exactly one error line in the log.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The dcsid and url rules: each bad value is logged and skipped, a good one applied. */
public class ConfigValidationTest {

	/**
	 * Counts log lines with the given ending, locking the list while streaming so appends from
	 * other threads cannot disturb the count.
	 */
	static long ending(List<String> log, String end) {
		synchronized (log) {
			return log.stream().filter(m -> m.endsWith(end)).count();
		}
	}

	@Test
	public void dcsidAndUrlRules() throws Exception {
		// a wrong length and a wrong scheme are in XmlConfigTest
		String[] badIds = { "abc0123456789abcdefghijkl_x1y2",
				"dcs0123456789abcdefghijklx_1y2", "dcs0123456789abcdefghij-l_x1y2", "dcs0123456789abcdefghijkl_x1-2", "" };
		String[] badUrls = { "", "dc.example/v1" };
		// Room for the debug, good dcsid and good url pairs plus one pair per bad value: 2 * (2 +
		// 5 + 2) + 2 = 20 strings.
		String[] pairs = new String[2 * (2 + badIds.length + badUrls.length) + 2];
		int p = 0;
		pairs[p++] = "wt_dc_debug";
		pairs[p++] = "true";
		pairs[p++] = "wt_dc_dcsid";
		// An upper-case dcsid is accepted and stored lower-cased, as the assertion below expects.
		pairs[p++] = "DCS0123456789ABCDEFGHIJKL_X1Y2";
		pairs[p++] = "wt_dc_url";
		// An upper-case scheme is accepted and kept exactly as given.
		pairs[p++] = "HTTPS://dc.example/v1";
		for (String id : badIds) {
			pairs[p++] = "wt_dc_dcsid";
			pairs[p++] = id;
		}
		for (String url : badUrls) {
			pairs[p++] = "wt_dc_url";
			pairs[p++] = url;
		}
		// Capture starts before the load so that every rejection is recorded.
		List<String> log = TestEnv.captureLog();
		TestEnv.loadConfig(pairs);

		assertEquals("dcs0123456789abcdefghijkl_x1y2", CalnenixDataCollector.getDcsid());
		assertEquals("HTTPS://dc.example/v1", CalnenixDataCollector.getWt_dc_url());
		for (String id : badIds)
			assertEquals(id, 1L, ending(log, "Error processing config file parameter, wt_dc_dcsid=" + id));
		for (String url : badUrls)
			assertEquals(url, 1L, ending(log, "Error processing config file parameter, wt_dc_url=" + url));
	}
}
