package com.calnenix.mobile.analytics.rim;

/**
 * Every setting is returned as a String, including numbers and booleans, so whoever reads these
 * must parse each value. CalnenixConfig gives defaults for all of them except app category, name,
 * publisher and version, dcsid and timezone, which each implementation must return. Of all these
 * settings, only wt_dc_session_maximum documents its unit, minutes. wt_dc_persist_events is the
 * only one marked optional.
 */
public interface ICalnenixConfig {

	/**
	 * Required parameter that identifies the application category.
	 */
	public String wt_dc_app_category();

	/**
	 * Required parameter that identifies the application name.
	 */
	public String wt_dc_app_name();

	/**
	 * Required parameter that identifies the application publisher.
	 */
	public String wt_dc_app_publisher();

	/**
	 * Required parameter that identifies the application version.
	 */
	public String wt_dc_app_version();

	/**
	 * Required parameter that sets the minimum battery level, in percent, below
	 * which events are held instead of sent.
	 */
	public String wt_dc_charge_threshold_minimum();

	/**
	 * Required parameter that is a unique identifier provided by calnenix that
	 * which identifies your data collector account.
	 */
	public String wt_dc_dcsid();

	/**
	 * Required parameter that controls debug logging. Must be boolean format.
	 * The default is false.
	 */
	public String wt_dc_debug();

	/**
	 * Required parameter that if set to true will have the ability send data to
	 * calnenix if there is a wireless or network connection
	 */
	public String wt_dc_enabled();

	/**
	 * Required parameter that indicates the maximum number of retry attempts to
	 * send the event. The default is 5.
	 */
	public String wt_dc_event_retry_maximum();

	/**
	 * Required parameter that indicates the maximum amount of events in the
	 * event table. Value must be an integer. The default is 10000
	 */
	public String wt_dc_event_table_size_maximum();

	/**
	 * Required parameter indicate if permission is to be requested if it has
	 * not been already been requested
	 */
	public String wt_dc_request_permission();

	/**
	 * Required parameter that indicates after how many minutes will a forced
	 * timeout of the session take place
	 */
	public String wt_dc_session_maximum();

	/**
	 * Required parameter that indicates after how long idle will a
	 * timeout of the session take place
	 */
	public String wt_dc_session_timeout();

	/**
	 * Required parameter that indicates what time zone the application was
	 * downloaded in.
	 */
	public String wt_dc_timezone();

	/**
	 * Required parameter that the calnenix dcs stream. This should remain
	 * unchanged
	 */
	public String wt_dc_url();
	
	/**
	 * Optional parameter that indicates whether or not to persist events locally
	 * if they are not posted successfully
	 */
	public String wt_dc_persist_events();
}
