/*
 * Builds one connect string per transport the mask allows and returns whatever the connector opens
 * first, recording which transport that was. The constructor fixes the URL, the parameter tail,
 * the mask and the logger. Each getNext call starts a fresh scan from the first table entry, so
 * repeated calls try the same order again and do not resume after the last success. Both public
 * getters open the same way and differ only in the cast they apply.
 */
package com.calnenix.mobile.analytics.rim.util;

import com.calnenix.mobile.analytics.exceptions.NoMoreTransportsException;
import com.calnenix.mobile.analytics.rim.ICalnenixLogger;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

/**
 * Opens connections to one URL over the device transports its mask allows, fastest first: each
 * connection opens {url}{transport suffix}{url params} through Connector.open, and the first
 * transport that opens is the one used.
 */
public class HttpConnectionFactory
{
	/**
	 * Bit flags, one per transport, so a mask such as 1 | 8 = 9 allows only wifi and direct TCP.
	 */
	private static final int TRANSPORT_WIFI = 1;
	private static final int TRANSPORT_BES = 2;
	private static final int TRANSPORT_BIS = 4;
	private static final int TRANSPORT_DIRECT_TCP = 8;
	private static final int TRANSPORT_WAP2 = 16;

	/**
	 * TRANSPORTS and SUFFIXES are parallel arrays: index i pairs a flag with the suffix appended
	 * for it, and their order is the order of tries.
	 */
	private static final int[] TRANSPORTS = { TRANSPORT_WIFI, TRANSPORT_BES, TRANSPORT_BIS, TRANSPORT_DIRECT_TCP, TRANSPORT_WAP2 };
	private static final String[] SUFFIXES = { ";interface=wifi", ";deviceside=false", ";deviceside=false;ConnectionType=mds-public", ";deviceside=true", ";ConnectionType=wap2" };

	private String _url;
	private String _urlParams;
	private int _transportMask;
	private ICalnenixLogger _log;
	private boolean _isDebugEnabled;
	/**
	 * Stays 0 until a connect succeeds; a scan in which every transport fails leaves the previous
	 * value in place.
	 */
	private int _lastTransport = 0;

	public HttpConnectionFactory(String url, String urlParams, int transportMask, ICalnenixLogger log, boolean isDebugEnabled)
	{
		_url = url;
		// A null parameter string becomes empty, so the concatenation in open never adds the text
		// null.
		_urlParams = (urlParams == null) ? "" : urlParams;
		_transportMask = transportMask;
		_log = log;
		_isDebugEnabled = isDebugEnabled;
	}

	public HttpConnection getNextConnection() throws NoMoreTransportsException
	{
		return (HttpConnection) open();
	}

	public HttpsConnection getNextSecureConnection() throws NoMoreTransportsException
	{
		return (HttpsConnection) open();
	}

	/**
	 * The transport of the last connection opened, 0 before any.
	 */
	public int getLastTransport()
	{
		return _lastTransport;
	}

	private Object open() throws NoMoreTransportsException
	{
		for (int i = 0; i < TRANSPORTS.length; i++)
		{
			// Transports whose bit is clear are skipped; a mask of 0 skips every one and goes
			// straight to the exception.
			if ((_transportMask & TRANSPORTS[i]) == 0)
				continue;

			String connectUrl = _url + SUFFIXES[i] + _urlParams;
			try
			{
				Object con = Connector.open(connectUrl);
				_lastTransport = TRANSPORTS[i];
				if (_isDebugEnabled)
					_log.d("HttpConnectionFactory: opened " + connectUrl);
				return con;
			}
			catch (Exception e)
			{
				// Any exception is swallowed here, so the loop moves on to the next allowed
				// transport.
				if (_isDebugEnabled)
					_log.d("HttpConnectionFactory: transport " + TRANSPORTS[i] + " failed for " + connectUrl, e);
			}
		}
		// Reached only when every allowed transport failed or none was allowed.
		throw new NoMoreTransportsException("No transport could open " + _url);
	}
}
