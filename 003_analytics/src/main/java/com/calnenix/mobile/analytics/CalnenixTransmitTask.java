package com.calnenix.mobile.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends one data packet to the data collection server, or one remote config check, and records
 * the outcome on the packet.
 */
public class CalnenixTransmitTask {

	/**
	 * Response codes recorded when no HTTP status was read; the queue handlers test for them.
	 */
	static final int NETWORK_CONN_TO_HOST_FAILED = 16544561;
	static final int UNKNOWN_ERROR = 11223344;

	private static final int TIMEOUT = 10000;

	private final CalnenixDataPacket _dataPacket;
	private final String _url;
	private final ICalnenixLogger _log;
	private final CalnenixConfig _config;

	/**
	 * A task that posts the packet's event data to {dcUrl}/{dcsid}/{eventSvc}.
	 */
	public CalnenixTransmitTask(CalnenixDataPacket dataPacket, String dcUrl, String eventSvc, String dcsid, ICalnenixLogger log, CalnenixConfig config) {
		this(dataPacket, dcUrl + (dcUrl.endsWith("/") ? "" : "/") + dcsid + "/" + eventSvc, log, config);
	}

	/**
	 * A task for the given url.
	 */
	public CalnenixTransmitTask(CalnenixDataPacket dataPacket, String url, ICalnenixLogger log, CalnenixConfig config) {
		_dataPacket = dataPacket;
		_url = url;
		_log = log;
		_config = config;
	}

	/**
	 * POSTs the packet's event data, form-encoded, and records response code, time and body.
	 */
	public void sendEvent() {
		transmit(_dataPacket.getEventDataString());
	}

	/**
	 * GETs the url and records response code and body.
	 */
	public void sendConfigCheck() {
		transmit(null);
	}

	/**
	 * POSTs the body when there is one, else GETs.
	 */
	private void transmit(String body) {
		HttpURLConnection conn = null;
		long startTime = System.currentTimeMillis();
		_dataPacket.setSentTime(startTime);
		_dataPacket.setResponseCode(0);
		try {
			if (_config.isDebug()) {
				_log.d("TransmitTask, url=" + _url + (body != null ? " PostBody=" + body : ""));
			}
			conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", CalnenixParameterFactory.UA);
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(bytes);
				} finally {
					os.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			_dataPacket.setResponseCode(code);
			_dataPacket.setResponseTime(System.currentTimeMillis() - startTime);
			_dataPacket.setResponseBody(readBody(code < 400 ? conn.getInputStream() : conn.getErrorStream()));
			if (_config.isDebug()) {
				_log.d("TransmitTask, code=" + code + ", request took=" + _dataPacket.getResponseTime() + "ms");
			}
		} catch (ConnectException e) {
			failed(NETWORK_CONN_TO_HOST_FAILED, e);
		} catch (UnknownHostException e) {
			failed(NETWORK_CONN_TO_HOST_FAILED, e);
		} catch (NoRouteToHostException e) {
			failed(NETWORK_CONN_TO_HOST_FAILED, e);
		} catch (Exception e) {
			failed(UNKNOWN_ERROR, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A status already read in this attempt is kept.
	 */
	private void failed(int code, Exception e) {
		if (_dataPacket.getResponseCode() == 0) {
			_dataPacket.setResponseCode(code);
		}
		_dataPacket.setResponseTime(System.currentTimeMillis() - _dataPacket.getSentTime());
		_log.d("TransmitTask, transmit failed, url=" + _url, e);
	}

	private static String readBody(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
