package com.calnenix.mobile.analytics;

import java.util.Observer;

/**
 * Logger interface to be implemented by custom logger classes
 */
public interface ICalnenixLogger {

	/**
	* Method to enable or disable the debug mode
	*/
	public void setDebug(boolean debug);

    /**
     * These mirror java.util.Observable, so a logger can hand its output to registered Observer
     * instances. The i, d, e, w and v methods below stand for the info, debug, error, warn and
     * verbose levels.
     */
    public void addObserver(Observer observer);
    public int countObservers();
    public void deleteObserver(Observer observer);
    public void deleteObservers();
    public boolean hasChanged();
    public void notifyObservers();
    public void notifyObservers(Object data);

	/**
	* Replacements for android.util.Log methods
	*/

	public void i(String msg);
	public void i(String msg, Throwable tr);

	public void d(String msg);
	public void d(String msg, Throwable tr);

	public void e(String msg, Throwable tr);
	public void e(String msg);

	public void w(String msg);
	public void w(String msg, Throwable tr);

	public void v(String msg);
	public void v(String msg, Throwable tr);

}
