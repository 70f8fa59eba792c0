/*
 * Logger contract of methods named i, d, e, w and v, each overloaded to take a message alone or
 * with a Throwable.
 */
package com.calnenix.mobile.analytics.rim;

public interface ICalnenixLogger {
	
	public void i(String msg);
    public void i(String msg, Throwable tr);
    public void d(String msg);
    public void d(String msg, Throwable tr);
    public void e(String msg);
    public void e(String msg, Throwable tr);
    public void w(String msg);
    public void w(String msg, Throwable tr);
    public void v(String msg);
    public void v(String msg, Throwable tr);
	
}
