/*
 * Wraps either an HTTPS or a plain HTTP connection from the device connection framework behind one
 * set of methods, so callers can post form data without caring which kind they hold. The isSecure
 * flag, set by whichever init overload ran last, picks the field each method forwards to. Calls
 * must follow the connection's setup order: init, then initConnectionHeader, then write the body
 * through getOutputStream, then read getResponseCode or openDataInputStream, then close.
 */
package com.calnenix.mobile.analytics.rim.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public class CalnenixDCAPIConnection 
{
	/**
	 * Only the connection matching this flag is used; the other field keeps whatever it held
	 * before and is ignored.
	 */
	public boolean isSecure = false;
	HttpsConnection httpsCon = null;
	HttpConnection httpCon = null;
	
	public void initCalnenixDCAPIConnection(HttpsConnection con)
	{
		isSecure = true;
		httpsCon = con;	
	}
	
	public void initCalnenixDCAPIConnection(HttpConnection con)
	{
		isSecure = false;
		httpCon = con;
		
	}
	
	/**
	 * Sets up a form-encoded POST. This must run before any stream is opened, because HTTP request
	 * properties can only be set while the connection is still in setup. contentLength should be
	 * the byte length of the body that will be written.
	 */
	public void initConnectionHeader(String userAgent, int contentLength) throws IOException
	{
		if(isSecure)
		{
			httpsCon.setRequestMethod(HttpConnection.POST);
								
			httpsCon.setRequestProperty("Accept", 
							"*/*");				
			httpsCon.setRequestProperty("Content-Type", 
					"application/x-www-form-urlencoded");
			
			httpsCon.setRequestProperty("User-Agent", 
					userAgent);
			httpsCon.setRequestProperty("Content-Length", 
					Integer.toString(contentLength));
		}
		else
		{
			httpCon.setRequestMethod(HttpConnection.POST);
			
			httpCon.setRequestProperty("Accept", 
					"*/*");	
			
			httpCon.setRequestProperty("Content-Type", 
					"application/x-www-form-urlencoded");
			
			httpCon.setRequestProperty("User-Agent", 
					userAgent);
			httpCon.setRequestProperty("Content-Length", 
					Integer.toString(contentLength));
		}
	}
	
	public InputStream openDataInputStream() throws IOException
	{		
		if(isSecure)
			return httpsCon.openDataInputStream();
		return httpCon.openDataInputStream();
	}
	
	/**
	 * Reading the response code moves the connection out of setup, so request properties can no
	 * longer be set after this call.
	 */
	public int getResponseCode() throws IOException
	{		
		if(isSecure)
			return httpsCon.getResponseCode();
		return httpCon.getResponseCode();
	}
	
	public OutputStream getOutputStream() throws IOException
	{		
		if(isSecure)
			return httpsCon.openDataOutputStream();
		return httpCon.openDataOutputStream();
	}
	
	public String getUrl() throws IOException
	{		
		if(isSecure)
			return httpsCon.getURL();
		return httpCon.getURL();
	}
	
	public void close() throws IOException
	{
		if(isSecure)
			httpsCon.close();
		else
			httpCon.close();
	}
}
