package com.calnenix.mobile.analytics;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteConfigCheck uses the config check web service to update the CalnenixConfig.
 * The check is repeated at the config check interval while that interval is positive.
 * */
public class CalnenixRemoteConfigCheck {

	private CalnenixRCSCheckThread _RCSThread;
	/**
	 * Bound once at creation; every later check reads and updates this same config instance.
	 */
	private CalnenixConfig _config = CalnenixDataCollector.getCurrentConfig();

	/** Constructor for the RemoteConfigCheck object; starts the checking thread.
	 * */
	protected CalnenixRemoteConfigCheck() {
		_RCSThread = new CalnenixRCSCheckThread();
		_RCSThread.start();
	}

	/**
	 * Remote configuration check logic.
	 */
	private void remoteConfigCheck(){
		CalnenixDataCollector.getLog().d("Performing remote configuration check");
		//Generate the config URL
		StringBuilder url = new StringBuilder();
		// {configId} and {configVersion} are replaced with the DCSID and current config version
		// before the query string is appended.
		url.append(_config.getConfigCheckURL().replace("{configId}", _config.getDCSID()).replace("{configVersion}", _config.getConfigVersion()));
		url.append("?");
		String metaData = buildConfigMetaData();
		url.append(metaData);

		//Take the hash code of the meta and see if it has changed since the last config check
		int hash = metaData.hashCode();
		//First check requires setting the hash if it does not match the config
		if (hash != _config.getMetaHashCode()){
			// The hash is saved before the fetch, so even a failed request counts as having
			// reported the change. The next check sends metaChanged=0 unless the meta differs
			// again.
			_config.setMetaHashCode(hash);
			//Tell the RCS that the meta has changed.
			url.append("&rcs.metaChanged=1");
		} else {
			url.append("&rcs.metaChanged=0");
		}
		//Perform the fetch
		CalnenixDataPacket packet = new CalnenixDataPacket();
		new CalnenixTransmitTask(packet, url.toString(), CalnenixDataCollector.getLog(), _config).sendConfigCheck();
		handleConfigResponse(packet);
		// Recorded after every attempt, whatever the response code.
		_config.setLastCheckTime(System.currentTimeMillis());
	}

	/**
	 * Process the data packet returned from the config check.
	 * @param dp The data packet.
	 */
	private void handleConfigResponse(CalnenixDataPacket dp) {
		int code = dp.getResponseCode();
		CalnenixDataCollector.getLog().d("RCS Response: " + code + " " + (dp.getResponseBody()==null?"":dp.getResponseBody()));

		// Only 200 updates the config; 204 and every other code leave it unchanged.
		switch (code) {
		case HttpURLConnection.HTTP_OK:
			String body = dp.getResponseBody();
			try {
				JSONObject response = new JSONObject(body);
				String version = response.getString("version");
				JSONObject jsonSettings = response.getJSONObject("config");
				@SuppressWarnings("unchecked")
				Iterator<String> keys = jsonSettings.keys();
				Map<String, String> configMap = new HashMap<String, String>();
				String key;
				while (keys.hasNext()) {
					key = keys.next();
					configMap.put(key, jsonSettings.getString(key));
				}
				_config.updateConfig(version, configMap);
			} catch (JSONException je) {
				CalnenixDataCollector.getLog().e("JSONException while parsing config response", je);
			} catch (Exception ex) {
				CalnenixDataCollector.getLog().e("Exception while parsing config response", ex);
			}
			break;
		case HttpURLConnection.HTTP_NO_CONTENT:
			CalnenixDataCollector.getLog().d("No config for this id");
			break;
		}
	}

	/**
	 * Generate data string to tag onto the end of the config check url.
	 * @return A GET string to include in the request url
	 */
	private String buildConfigMetaData() {
		StringBuilder metaData = new StringBuilder();
		Map<String, String> builtConfigParams = CalnenixParameterFactory.getParameters(CalnenixDataCollector.getInstance(), null, null,_config);
		//Add any custom meta from the config
		Map<String, String> configMeta = _config.getCustomConfigMeta();
		//Override existing values
		for (String key : configMeta.keySet()) {
			// Custom meta entries replace built parameters with the same name.
			if (builtConfigParams.containsKey(key)) {
				builtConfigParams.remove(key);
			}
			builtConfigParams.put(key, configMeta.get(key));
		}
		// Sorted names make the string, and so its hash, independent of map order. For example,
		// {b=2, a=1} becomes "a=1&b=2", and an empty map gives "".
		Set<String> parameterNames = new TreeSet<String>(builtConfigParams.keySet());
		for (String key : parameterNames) {
			metaData.append(key);
			metaData.append('=');
			metaData.append(builtConfigParams.get(key));
			metaData.append('&');
		}
		if (metaData.length() > 0) {
			//Clip off the last added '&'
			metaData.deleteCharAt(metaData.length() - 1);
		}
		return metaData.toString();
	}

	/**
	 * Thread used to perform the remote config checking
	 */
	private class CalnenixRCSCheckThread extends Thread {
		/** Implementation of thread's run method. */
		public void run() {
			// If the interval is not positive at start the thread ends without any check. It is
			// re-read after each check, and a check that sets it below 1 ends the thread; an
			// interrupt only logs before the loop continues.
			if (_config.getConfigCheckInterval() > 0) {
				//Check while the interval is positive, sleeping it between checks
				while (true) {
					remoteConfigCheck();
					final long interval = _config.getConfigCheckInterval();
					if (interval <= 0) {
						break;
					}
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ignored) {
						CalnenixDataCollector.getLog().i("Config check thread interrupted");
					}
				}
			}
		}
	}
}
