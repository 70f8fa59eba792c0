package com.calnenix.mobile.analytics.rim.objPools;

import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;
import com.calnenix.mobile.analytics.rim.util.encoders.URLUTF8Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import net.rim.device.api.util.Comparator;

/**
 * <p>
 * The CalnenixDataPacket is a class that encapsulates all needed information
 * for a Calnenix Server API (DCAPI) hit that gets sent to the Calnenix servers.
 * </p>
 * <p>
 * It is used by CalnenixTransmitTask.
 * </p>
 *
 */
public final class CalnenixDataPacket implements Comparator, CalnenixReusable {
	/**
	 * True while the packet sits in a pool's free set. New instances start free until a factory
	 * marks them used.
	 */
	public boolean isReleased(){
		return avaliableToObjectPool;
	}
	public void setFree(){
		avaliableToObjectPool = true;
	}
	public void setUsed(){
		avaliableToObjectPool = false;
	}
	public long getLastTimeUsed(){
		return lastTimeUsed;
	}
	public void setLastTimeUsed(long time){
		lastTimeUsed = time;
	}
	/**
	 * Volatile so flag changes made under one pool's lock are seen by threads reading without it.
	 */
	private volatile boolean avaliableToObjectPool = true;
	private long lastTimeUsed;
	
	
	/**
	 * The UTC (Universal Time Coordinated), or time in milliseconds of
	 * when this CalnenixDataPacket was created.
	 */
	long _utc = 0;

	/**
	 * The number times the transmission of this packet was retried.
	 */
	int _retryCount = 0;

	/**
	 * The response time in milliseconds for the hit to get a response
	 * from the Calnenix servers.
	 */
	long _responseTime = 0;

	/**
	 * The HTTP response code for this packet.
	 */
	int _responseCode = 0;

	/**
	 *  The Calnenix hit data represented by a hashtable.
	 *  ... for example, _data.get("dcsuri"), could return a value
	 *  of "http://www.app.example/featureX".
	 */
	Hashtable _data;

	/**
	 * URL query string ampersand
	 */
	public static final String AMP = "&";
	public static final String EQUAL_SIGN = "=";
	/**
	 * Constructor.  Initializes the _utc
	 * and _data members.
	 * 
	 * @param data
	 */
	protected CalnenixDataPacket(Hashtable data){
		_data = data;
		_utc = System.currentTimeMillis();
		// This constructor stamps last use with the creation time. The restoring constructor below
		// leaves it at 0.
		lastTimeUsed = _utc; 
	}
	
	/**
	 * Constructor.  
	 * 
	 * @param data
	 */
	protected CalnenixDataPacket(Hashtable data, long utc, int retryCount, long responseTime, int responseCode){
		_utc = utc;
		_retryCount = retryCount;
		_responseTime = responseTime;
		_responseCode = responseCode;
		_data = data;
		lastTimeUsed = 0;
	}
	
	
	/**
	 * Find the content length of the URL-encoded version of all the data
	 * 
	 * @return The content length of the URL-encoded version of all the data
	 */
	public int getQueryStringLength(){
		// Counts exactly the bytes streamQueryString writes: encoded key, '=', encoded value, with
		// '&' only between pairs. Example: {a=1, b=2} gives 3+1+3 = 7, as in "a=1&b=2". Every key
		// and value must be a String, or the casts throw.
		if(_data == null || _data.size()==0)
			return 0;

		int count = 0;

		boolean ampersand = false;
		for(Enumeration e = _data.keys(); e.hasMoreElements();){
			final String key = (String) e.nextElement();
			if(ampersand)
				count += AMP.length();
			else
				ampersand = true;
			count += URLUTF8Encoder.getEncodedSize(key);
			count += EQUAL_SIGN.length();
			count += URLUTF8Encoder.getEncodedSize((String) _data.get(key));
		}
		return count;
	}
	
	public void streamQueryString(final OutputStream stream) throws IOException {
		if(_data == null || _data.size()==0 || null==stream)
			return;
		// The writer buffers, so the flush at the end is required. The caller's stream is left
		// open.
		Writer out = new OutputStreamWriter(stream);
		boolean ampersand = false;
		for(Enumeration e = _data.keys(); e.hasMoreElements();){
			final String key = (String) e.nextElement();
			if(ampersand)
				out.write(AMP);
			else
				ampersand = true;
			URLUTF8Encoder.encode(key, out);
			out.write(EQUAL_SIGN);
			URLUTF8Encoder.encode((String) _data.get(key), out);
		}
		out.flush();
	}
	
	/**
	 * Unlike the two methods above, keys and values are appended unencoded. The result is only
	 * used for logging here.
	 */
	public String getQueryString(){
		if(_data == null || _data.size()==0)
			return "";
		StringBuffer query	= new StringBuffer();
		boolean ampersand = false;
		for(Enumeration e = _data.keys(); e.hasMoreElements();){
			final String key = (String) e.nextElement();
			if(ampersand)
				query.append(AMP);
			else
				ampersand = true;
			query.append(key);
			query.append(EQUAL_SIGN);
			query.append(_data.get(key));
		}
		return query.toString();
	}
	
	/**
	 * Keys of the values flattened into the hashtable when serializing.
	 */
	public static final String _UTC = "_wt_utc_";
	public static final String _DATA = "_wt_data_";
	public static final String _RETRYCOUNT = "_wt_rtyCnt_";
	public static final String _SENTTIME = "_wt_sntTme_";
	public static final String _RESPONSETIME = "_wt_rTime_";
	public static final String _RESPONSECODE = "_wt_rCode_";
	
	/**
	 * Serializes the class to a hashtable in order to make it
	 * easy to write out to a byte array and store persistently.
	 * @return The hashtable representing this hit
	 */
	public Hashtable serializeClassToHashtable(){
		// The four fields are written into this packet's own table, not a copy. They stay
		// there until deserializeClassFromHashtable removes them.
		_data.put(_UTC, new Long(getUTC()));
		_data.put(_RETRYCOUNT, new Integer(getRetryCount()));
		_data.put(_RESPONSETIME, new Long(getResponseTime()));
		_data.put(_RESPONSECODE, new Integer(getResponseCode()));

		return _data;
	}
	
	/**
	 * De-serializes a hashtable produced by serializeClassToHashtable to a CalnenixDataPacket.
	 * 
	 * @param obj The serialized hashtable
	 * @return The data packet, or null if the object could not be converted
	 */
	public static CalnenixDataPacket deserializeClassFromHashtable(Object obj){
		// A missing field or a value of the wrong type throws inside the try, and null is
		// returned. The metadata keys are removed from the passed table, which then becomes the
		// new packet's hit data.
		CalnenixDataPacket packet = null;
	    try {
	    	final Hashtable ht = (Hashtable)obj;
	    	final long 		utc	= ((Long)ht.get(CalnenixDataPacket._UTC)).longValue();
	    	final int		retryCount	= ((Integer)ht.get(CalnenixDataPacket._RETRYCOUNT)).intValue();
	    	final long 		responseTime	= ((Long)ht.get(CalnenixDataPacket._RESPONSETIME)).longValue();
	    	final int		responseCode	= ((Integer)ht.get(CalnenixDataPacket._RESPONSECODE)).intValue();
	
	    	ht.remove(CalnenixDataPacket._UTC);
	    	ht.remove(CalnenixDataPacket._RETRYCOUNT);
	    	ht.remove(CalnenixDataPacket._RESPONSETIME);
	    	ht.remove(CalnenixDataPacket._RESPONSECODE);
	    	
	    	packet = CalnenixDataPacketFactory.getInstance().acquireWTDataPacket(ht, utc, retryCount, responseTime, responseCode);
	    }catch (Exception e){
	    	CalnenixDataCollector.getLog().d("WTDataStore, exception trying to convert the object to a CalnenixDataPacket", e);
	    }
		return packet;
	}

	/**
	 * Sets the _data
	 * @param data
	 */
	public void setData(final Hashtable data){
		_data = data;
	}
	
	/**
	 * Gets the response time in milliseconds for the HTTP request for this packet.
	 */
	public long getResponseTime(){
		return _responseTime;
	}
	
	/**
	 * Sets the Response Time in milliseconds for the HTTP request for this packet.
	 * @param ms
	 */
	public void setResponseTime(long ms){
		_responseTime = ms;
	}
	
	/**
	 * Returns the number of times an attempt to send the data was tried.
	 */
	public int getRetryCount(){
		return _retryCount;
	}
	
	/**
	 * Sets the number of times an attempt to send data for this packet was made.
	 * 
	 * @param count
	 */
	public void setRetryCount(int count){
		_retryCount = count;
	}
	
	/**
	 * The UTC of when this data packet was created.
	 */
	public long getUTC()
	{
		return _utc;
	}
	
	public void setUTC(long utc){
		_utc = utc;
	}
	
	/**
	 * The HTTP response code from DCS for this data packet.
	 */
	public int getResponseCode()
	{
		return _responseCode;
	}
	
	/**
	 * Sets the HTTP response code from DCS for this data packet.
	 */
	public void setResponseCode(int code)
	{
		_responseCode = code;
	}
	
	/**
	 * Increments the number of times transmission of this data packet was attempted.
	 */
	public void incrementRetryCount(){
		_retryCount++;
	}
	
	/**
	 * Retrieves the wrapped Calnenix data from this data packet.
	 */
	public Hashtable getData()
	{
		
		return _data;
	}
	
	/** Standard Comparator interface method. */
	public int compare(Object o1, Object o2) {

	     if (o1 == null && o2 == null) {
	      return 0; //elements identical
	     }
	     if (o1 == null) {
	      return 1; //put nulls at the end
	     }
	     if (o2 == null) {
	      return -1; //put nulls at the end
	     }

	     if (((CalnenixDataPacket) o1)._utc == ((CalnenixDataPacket) o2)._utc) { //same creation time
	    	 return 0;
	     }
	     if (((CalnenixDataPacket) o1)._utc < ((CalnenixDataPacket) o2)._utc) { //older packet sorts after
	    	 return 1;
	     }
	     if (((CalnenixDataPacket) o1)._utc > ((CalnenixDataPacket) o2)._utc) { //newer packet sorts first
	    	 return -1;
	     }

	     return 0;
	}
	
}
