package com.calnenix.mobile.analytics.rim.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Wraps either an HTTPS or a plain HTTP connection. isSecure decides which field every method
 * uses, so one of the init methods must be called first.
 */
public class CalnenixDCAPIConnection 
{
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
	 * properties can only be set while the connection is still in setup. ContentLength should be
	 * the byte length of the body that will be written.
	 */
	public void initConnectionHeader(String UserAgent, int ContentLength) throws IOException
	{
		// HttpsConnection extends HttpConnection, so this cast changes only the static type.
		if(isSecure)
		{
			((HttpConnection) httpsCon).setRequestMethod(HttpConnection.POST);
								
			((HttpConnection) httpsCon).setRequestProperty("Accept", 
							"*/*");				
			((HttpConnection) httpsCon).setRequestProperty("Content-Type", 
					"application/x-www-form-urlencoded");
			
			((HttpConnection) httpsCon).setRequestProperty("User-Agent", 
					UserAgent);
			((HttpConnection) httpsCon).setRequestProperty("Content-Length", 
					Integer.toString(ContentLength));
		}
		else
		{
			httpCon.setRequestMethod(HttpConnection.POST);
			
			httpCon.setRequestProperty("Accept", 
					"*/*");	
			
			httpCon.setRequestProperty("Content-Type", 
					"application/x-www-form-urlencoded");
			
			httpCon.setRequestProperty("User-Agent", 
					UserAgent);
			httpCon.setRequestProperty("Content-Length", 
					Integer.toString(ContentLength));
		}
	}
	
	public InputStream openDataInputStream() throws IOException
	{		
		if(isSecure)
			return ((InputConnection) httpsCon).openDataInputStream();
		return ((InputConnection) httpCon).openDataInputStream();
	}
	
	public int getResponseCode() throws IOException
	{		
		if(isSecure)
			return ((HttpConnection) httpsCon).getResponseCode();
		return httpCon.getResponseCode();
	}
	
	public OutputStream getOutputStream() throws IOException
	{		
		if(isSecure)
			return ((OutputConnection) httpsCon).openDataOutputStream();
		return ((OutputConnection) httpCon).openDataOutputStream();
	}
	
	public String getUrl() throws IOException
	{		
		if(isSecure)
			return ((HttpConnection) httpsCon).getURL();
		return httpCon.getURL();
	}
	
	public void close() throws IOException
	{
		if(isSecure)
			((Connection) httpsCon).close();
		else
			((Connection) httpCon).close();
	}
}
