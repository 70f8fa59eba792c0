package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.exceptions.NoMoreTransportsException;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacket;
import com.calnenix.mobile.analytics.rim.util.HttpConnectionFactory;
import com.calnenix.mobile.analytics.rim.util.CalnenixDCAPIConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import javax.microedition.io.HttpConnection;

/**
 * A task for sending a data packet to DCS.
 *
 */
public final class CalnenixTransmitTask  {
	/**
	 * Sentinel codes are stored as the packet's response code when no HTTP status was read. They
	 * are far above any three-digit HTTP status, so they never collide with a real one.
	 */
	static final int NETWORK_CONN_TO_HOST_FAILED = 16544561;
	static final int UNKNOWN_ERROR = 11223344;
	/**
	 * Zero means no status has been read yet. The catch blocks overwrite the packet's code only
	 * while it is still zero, so a real status read before a later failure is kept.
	 */
	static final int RESPONSE_CODE_NOT_SET = 0;
	private String _base_url;
	private String _svc;
	private String _dcsid;
	private CalnenixDataPacket _data;
	private ICalnenixLogger _log;
	private boolean _isDebugEnabled;
	private CalnenixDCAPIConnection con;
	private HttpConnectionFactory factory;
	boolean isSecure = false;

	public CalnenixDataPacket getDataPacket(){
		return _data;
	}
	
	/**
	 * Construct a CalnenixTransmitTask
	 * 
	 * @param in_factory The factory supplying the HTTP(S) connections
	 * @param in_isSecure Whether a secure connection is used
	 * @param in_log The logger
	 * @param in_isDebugEnabled Whether debug logging is enabled
	 */
	public CalnenixTransmitTask(
				final HttpConnectionFactory in_factory,
				final boolean in_isSecure,
				final ICalnenixLogger in_log,
				final boolean in_isDebugEnabled){
		_log			= in_log;
		_isDebugEnabled = in_isDebugEnabled;
		con = new CalnenixDCAPIConnection();
		factory = in_factory;
		isSecure = in_isSecure;
	}
	
	/**
	 * Sets the data packet this task sends.
	 * 
	 * @param data The data to be sent in the HTTP request
	 */
	public void initTransmitTask(final CalnenixDataPacket data){
		_data = data;
	}
	
	/**
	 * Sends the packet given to initTransmitTask. If none was set, sendData returns at once
	 * without opening a connection.
	 */
	public void sendEvent(){
		sendData(_data);
	}

	/**
	 * The HTTP transmission method, 
	 * @param data The data packet to send. Each key-value pair is added to the HTTP message body as a URL variable
	 * @return The same data packet, with response code and response time set
	 */
	private CalnenixDataPacket sendData(final CalnenixDataPacket data) {
		if(data==null)
			return null;

		InputStream is				= null;
		OutputStream os				= null;
		InputStream error_stream	= null;
		byte[] result				= null;
		int responseCode			= RESPONSE_CODE_NOT_SET;
		long startTime					= 0;
		
		try {
			// The factory may throw NoMoreTransportsException here. The outer handler then records
			// NETWORK_CONN_TO_HOST_FAILED on the packet.
			if(isSecure){
				con.initCalnenixDCAPIConnection(factory.getNextSecureConnection());
			}
			else {
				con.initCalnenixDCAPIConnection(factory.getNextConnection());
			}
					
			try{
				if(_isDebugEnabled){
					final String queryString = data.getQueryString();
					_log.d("Encoded Hit="+con.getUrl()+" PostBody="+queryString);
				}
				// The declared length must equal the bytes streamQueryString writes below. Both
				// walk the same table with the same encoding rules.
				con.initConnectionHeader(CalnenixParameterFactory.UA, data.getQueryStringLength() );
				// Timing starts before the body is written, so the response time covers the upload
				// as well as the wait for the status.
				startTime	= System.currentTimeMillis();
				os		= con.getOutputStream();
				data.streamQueryString(os);
				os.flush();
				
				responseCode = con.getResponseCode();
				
				// Both branches record the code and the elapsed time. The response body is only
				// read when debug logging is on.
				if(HttpConnection.HTTP_OK == responseCode){
					data.setResponseCode(responseCode);
					data.setResponseTime(System.currentTimeMillis() - startTime);
					if(_isDebugEnabled){
						is		= con.openDataInputStream();
						result	= readStream(is);
						String responseText = new String(result, "UTF-8");
						responseText = (responseText.length()>0) ? ", response=" + responseText : "";
						_log.d("TransmitTask, Request took=" + data.getResponseTime() + "ms" + responseText);
					}
				}else{
					data.setResponseCode(responseCode);
					data.setResponseTime(System.currentTimeMillis() - startTime);
					if(_isDebugEnabled)
						_log.e("Request errored out in=" + data.getResponseTime() + "ms, code="+responseCode);
					if(_isDebugEnabled){
						error_stream	= con.openDataInputStream();
						if(null!=error_stream)
							result	= readStream(error_stream);
						else
							result	= "NO_ERROR_STREAM".getBytes();
						_log.d("Response was bad, error="+new String(result));
					}
				}
					
				if(_isDebugEnabled)
					_log.d("Transmission successful");
			} catch (IOException e) {
				// A failure before any status was read is recorded as 400 (HTTP_BAD_REQUEST).
				if(RESPONSE_CODE_NOT_SET==responseCode){
					data.setResponseCode(HttpConnection.HTTP_BAD_REQUEST);
				}
				_log.e("IOException thrown while transmitting data", e);
			} catch (Exception ex){
				if(RESPONSE_CODE_NOT_SET==responseCode){
					data.setResponseCode(UNKNOWN_ERROR);
				}
				_log.e("General Exception Error while transmitting data", ex);
			} finally {// Always clean up.
				// Each close is wrapped on its own, so one failing close does not skip the rest.
				if (con != null) {
					try {
						con.close();
					} catch (IOException ioe) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ioe) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
					}
				}
				if (error_stream != null) {
					try {
						error_stream.close();
					} catch (IOException ioe) {
					}
				}
			}
		} catch (NoMoreTransportsException e) {
			data.setResponseCode(NETWORK_CONN_TO_HOST_FAILED);
			_log.d("TransmitTask, NoMoreTransportsException", e);
		}catch (Exception ee){
			if(RESPONSE_CODE_NOT_SET==responseCode){
				data.setResponseCode(UNKNOWN_ERROR);
			}
			_log.d("TransmitTask, unknown Exception", ee);
		}
		_log.d("Transmission of data done");
		return data;
	}
	
	
	/**
	 * The stream is read in fixed 256-byte chunks and joined only once the size is known.
	 */
	private static final int ChunkSize = 256;

	/**
	 * Read the entire inputstream, possibly blocking.
	 * @param stream The stream to read in its entirety; it is not closed.
	 * @return The binary data of the stream we just read
	 * @throws IOException
	 */
	public static byte[] readStream(InputStream stream) throws IOException {

		// Chunks are pushed before they are filled. Only the newest chunk can be partly filled.
		Stack chunks = new Stack();
		boolean moreData = true;
		int total = 0;

		while (moreData) {
			int offsetInChunk = 0;
			int amountToRead = ChunkSize;

			byte[] chunk = new byte[ChunkSize];
			chunks.push(chunk);

			while (amountToRead > 0) {
				int read = stream.read(chunk, offsetInChunk, amountToRead);
				if (-1 == read) {
					moreData = false;
					break;
				}
				offsetInChunk += read;
				amountToRead -= read;
			}
			// This ends up holding the fill count of the last chunk only. Every earlier chunk was
			// filled completely.
			total = offsetInChunk;
		}
		//now put all the chunks back together
		int totalSize = ((chunks.size() - 1) * ChunkSize) + total;
		byte[] result = new byte[totalSize];
		int copyLength = total;
		int writePos = totalSize;
		// Pops from the newest chunk and fills the result from its end backwards. The first copy
		// uses the partial length, later copies a full chunk.
		while (chunks.size() > 0) {
			byte[] chunk = (byte[]) chunks.pop();
			writePos -= copyLength;
			System.arraycopy(chunk, 0, result, writePos, copyLength);
			copyLength = ChunkSize;
		}
		return result;
	}
}
