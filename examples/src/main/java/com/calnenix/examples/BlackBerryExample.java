package com.calnenix.examples;

import com.calnenix.mobile.analytics.rim.CalnenixConfigurator;
import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;
import com.calnenix.mobile.analytics.rim.util.CalnenixLogMessage;
import com.calnenix.mobile.analytics.rim.util.ICalnenixObserver;
import com.calnenix.mobile.rim.CalnenixUiApplication;

import java.util.Hashtable;

/**
 * The BlackBerry device's part: loads the example app's config, then drives the app's lifecycle as
 * the device would (activate, deactivate, activate), sends a screen view and a custom event, waits
 * until the queue is empty and exits. Point it at a server with -Ddc.url=... when building.
 */
public class BlackBerryExample {

	static final int EVENTS = 5; // start, background, foreground, screen view, custom

	static class ExampleApp extends CalnenixUiApplication {
	}

	public static void main(String[] args) throws Exception {
		CalnenixConfigurator.LoadConfigFile(BlackBerryExample.class.getName(), "blackberry_config.xml");

		// The queue reports each send in the debug log; an observer takes the log, so it counts the
		// events sent (and keeps the log off the console).
		final int[] sent = { 0 };
		CalnenixDataCollector.getLog().addObserver(new ICalnenixObserver() {
			public void handleEvent(Object obj, Object arg) {
				String msg = ((CalnenixLogMessage) arg).getMessage();
				if (msg.indexOf("PQH:results of sending the packet") >= 0 && msg.indexOf("reponseCode=200") >= 0) {
					synchronized (sent) {
						sent[0]++;
						sent.notifyAll();
					}
				}
			}
		});

		ExampleApp app = new ExampleApp();
		app.activate();   // first activation: start event
		app.deactivate(); // background
		app.activate();   // foreground

		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.onScreenView("/screen/main", "Main screen", "view", null, "Screens");
		Hashtable custom = new Hashtable();
		custom.put("example_param", "example value");
		dc.onCustomEvent("/custom/example", "Example custom event", custom);

		long deadline = System.currentTimeMillis() + 30000;
		synchronized (sent) {
			while (sent[0] < EVENTS && System.currentTimeMillis() < deadline) {
				sent.wait(500);
			}
		}
		System.out.println("BlackBerryExample: " + sent[0] + " of " + EVENTS + " events sent, queue "
				+ (sent[0] >= EVENTS ? "empty" : "not empty"));
		System.exit(sent[0] >= EVENTS ? 0 : 1);
	}
}
