package com.calnenix.mobile.analytics;

import java.util.Random;

/**
 * Makes the visitor id that the data collector stores when it has none.
 */
public final class CalnenixIdentityService {

	private final CalnenixDataCollector _dataCollector;

	public CalnenixIdentityService(CalnenixDataCollector dataCollector) {
		_dataCollector = dataCollector;
	}

	/**
	 * A 32 character id: "2", random hex digits seeded with the current time, then the current
	 * time in milliseconds.
	 * @return the new visitor id
	 */
	public String getUniqueId() {
		long now = System.currentTimeMillis();
		StringBuilder uniqueId = new StringBuilder("2");
		String timeDigits = String.valueOf(now);
		Random rnd = new Random(now);
		for (int i = 2; i <= (32 - timeDigits.length()); i++) {
			uniqueId.append(Integer.toHexString(rnd.nextInt(16)));
		}
		uniqueId.append(timeDigits);
		return uniqueId.toString();
	}
}
