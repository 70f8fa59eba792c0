package com.calnenix.mobile.analytics.android.webViewExtension;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.webkit.WebResourceResponse;

import com.calnenix.mobile.analytics.CalnenixAppSupport;
import com.calnenix.mobile.analytics.CalnenixDataCollector;
import com.calnenix.mobile.analytics.utils.CalnenixLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The WebView bridge. Verbs come in as wtdc:// urls with a URL-encoded JSON [verb, [params]];
 * file:///android_asset/ urls are served from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixWebViewClientTest.WebApp.class)
public class CalnenixWebViewClientTest {

	public static class WebApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			CalnenixAppSupport.freshServer(null);
		}
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	/** Loads [verb, [params]], written with ' for ", through the client. */
	private static void load(String json) throws Exception {
		// The quote swap lets the JSON be written in Java strings without escapes. URLEncoder then
		// encodes the whole call into the query, for example [ becomes %5B and a space becomes +.
		String url = "wtdc://track?" + URLEncoder.encode(json.replace('\'', '"'), "UTF-8");
		// A new client per call and a null WebView; the verbs here run without a view.
		new CalnenixWebViewClient(RuntimeEnvironment.getApplication()).onLoadResource(null, url);
	}

	@Test
	public void customVerbReachesTheServer() throws Exception {
		// The params are dcsuri, title and a custom map; the map's entries become event fields.
		load("['onCustomEvent', ['/web/custom', 'Web Custom', {'shelf': 'top 3'}]]");
		Map<String, String> event = awaitEvent("/web/custom", "Web Custom");
		assertNotNull(event);
		assertEquals("top 3", event.get("shelf"));
		// The custom verb adds WT.sys=custom by itself.
		assertEquals("custom", event.get("WT.sys"));
	}

	@Test
	public void eachVerbPutsItsParamsInPlace() throws Exception {
		// verb and params; then the event's dcsuri, WT.ti and the values expected from the params
		String[][] cases = {
			{ "['onApplicationStart', ['WebStart', {'m': 's'}]]", "/application/start", "WebStart", "m", "s" },
			{ "['onApplicationError', ['WebError', {'m': 'e'}]]", "/application/error", "WebError", "m", "e" },
			{ "['onActivityStart', ['ActA', {}]]", "/activity/start", "ActA", "WT.sys", "start" },
			{ "['onActivityEnd', ['ActB', {}]]", "/activity/end", "ActB", "WT.sys", "end" },
			{ "['onAdClickEvent', ['/w/adc', 'AdC', 'adtype', {'m': 'c'}, 'adname']]", "/w/adc", "AdC",
				"WT.ev", "adtype", "m", "c", "WT.a_an", "adname", "WT.a_ac", "1" },
			{ "['onAdImpressionEvent', ['/w/adi', 'AdI', 'imptype', {}, ['a1', '', 'a2']]]", "/w/adi", "AdI",
				"WT.ev", "imptype", "WT.a_an", "a1;a2", "WT.a_ai", "1;1" },
			{ "['onButtonClick', ['/w/btn', 'Btn', 'click', {'m': 'b'}]]", "/w/btn", "Btn", "WT.ev", "click", "m", "b" },
			{ "['onConversionEvent', ['/w/conv', 'Conv', 'ctype', {}, 'cg1', 'order']]", "/w/conv", "Conv",
				"WT.ev", "ctype", "WT.cg_n", "cg1", "WT.conv", "order", "WT.si_cs", "1" },
			{ "['onMediaEvent', ['/w/media', 'Media', 'mtype', {}, 'cg2', 'clip', 'video', 'play']]", "/w/media", "Media",
				"WT.ev", "mtype", "WT.cg_n", "cg2", "WT.clip_n", "clip", "WT.clip_t", "video", "WT.clip_ev", "play" },
			{ "['onProductView', ['/w/prod', 'Prod', 'ptype', {}, 'cg3', 'p42', 'sku9']]", "/w/prod", "Prod",
				"WT.ev", "ptype", "WT.cg_n", "cg3", "WT.pn_id", "p42", "WT.pn_sku", "sku9" },
			{ "['onScreenView', ['/w/screen', 'Screen', 'stype', {}, 'cg4']]", "/w/screen", "Screen",
				"WT.ev", "stype", "WT.cg_n", "cg4" },
			{ "['onSearchEvent', ['/w/search', 'Search', 'qtype', {}, 'shoes', '12']]", "/w/search", "Search",
				"WT.ev", "qtype", "WT.oss", "shoes", "WT.oss_r", "12" },
			{ "['onApplicationTerminate', ['WebEnd', {'m': 't'}]]", "/application/terminate", "WebEnd", "m", "t" },
		};
		// Every call is sent before any wait, so the events travel together rather than one at a
		// time.
		for (String[] c : cases) {
			load(c[0]);
		}
		for (String[] c : cases) {
			Map<String, String> event = awaitEvent(c[1], c[2]);
			assertNotNull(c[0], event);
			assertEquals(c[0], c[2], event.get("WT.pi"));
			// After dcsuri and title, each case holds key and value pairs. For onSearchEvent, i=3
			// checks WT.ev=qtype, i=5 WT.oss=shoes and i=7 WT.oss_r=12. In the impression case the
			// empty ad name is dropped, so the result is a1;a2 with one count each (1;1).
			for (int i = 3; i < c.length; i += 2) {
				assertEquals(c[0], c[i + 1], event.get(c[i]));
			}
		}
	}

	@Test
	public void badJsonIsLoggedNotThrown() throws Exception {
		List<String> errors = new ArrayList<String>();
		// Only parse errors are counted. The list is guarded because the logger notifies on
		// whichever thread logs.
		Observer observer = (o, arg) -> {
			String message = ((CalnenixLogMessage) arg).getMessage();
			if (message.startsWith("Error parsing JSON")) {
				synchronized (errors) {
					errors.add(message);
				}
			}
		};
		CalnenixDataCollector.getLog().addObserver(observer);
		try {
			// Cut-off JSON; the next call is complete JSON but lacks the map onCustomEvent needs.
			// Each should produce one parse error, two in all.
			load("['onCustomEvent', ['/no/map'");
			load("['onCustomEvent', ['/no/map', 'No map']]");
		} finally {
			// The logger is shared, so the observer is removed even if a load throws.
			CalnenixDataCollector.getLog().deleteObserver(observer);
		}
		assertEquals(2, errors.size());
	}

	/**
	 * A plain Application here, so no SDK or server is prepared for this test.
	 */
	@Test
	@Config(application = Application.class)
	public void assetsAreServedWithTheirTypeAndOtherUrlsHandedOn() throws Exception {
		// Robolectric gives the app no assets of its own here, so the test's asset folder is added
		// to the app's AssetManager the way an apk would bring it: as assets/ in a zip
		byte[] hello = Files.readAllBytes(Paths.get(getClass().getResource("/assets/calnenix/hello.txt").toURI()));
		File apk = File.createTempFile("test-assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The entry sits under assets/, so the AssetManager sees it as calnenix/hello.txt.
			zip.putNextEntry(new ZipEntry("assets/calnenix/hello.txt"));
			zip.write(hello);
			zip.closeEntry();
		}
		Application app = RuntimeEnvironment.getApplication();
		// addAssetPath returns 0 when it cannot add the path.
		assertTrue(app.getAssets().addAssetPath(apk.getPath()) != 0);
		CalnenixWebViewClient client = new CalnenixWebViewClient(app);

		// The ?v=2 query must not stop the lookup, and the .txt name gives text/plain.
		WebResourceResponse response = client.shouldInterceptRequest(null, "file:///android_asset/calnenix/hello.txt?v=2");
		assertNotNull(response);
		assertEquals("text/plain", response.getMimeType());
		try (InputStream data = response.getData()) {
			assertEquals(new String(hello, "UTF-8"), new String(data.readAllBytes(), "UTF-8"));
		}
		// A missing asset and a url outside the asset prefix both give null, leaving the request
		// to the WebView.
		assertNull(client.shouldInterceptRequest(null, "file:///android_asset/calnenix/missing.txt"));
		assertNull(client.shouldInterceptRequest(null, "https://example.com/calnenix/hello.txt"));
	}
}
