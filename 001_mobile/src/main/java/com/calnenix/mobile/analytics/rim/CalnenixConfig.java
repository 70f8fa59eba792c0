/*
 * Abstract base that gives default values for most ICalnenixConfig settings, leaving app category,
 * name, publisher, version, dcsid and timezone for each subclass to return. Every value is a
 * string, so a caller must parse numbers and booleans itself.
 */
package com.calnenix.mobile.analytics.rim;

public abstract class CalnenixConfig implements ICalnenixConfig {

	@Override
	public abstract String wt_dc_app_category();

	@Override
	public abstract String wt_dc_app_name();

	@Override
	public abstract String wt_dc_app_publisher();

	@Override
	public abstract String wt_dc_app_version();

	@Override
	public String wt_dc_charge_threshold_minimum() {
		// Percent battery level; with 30, events are held below 30 percent charge.
		return "30";
	}

	@Override
	public abstract String wt_dc_dcsid();

	@Override
	public String wt_dc_debug() {
		return "false";
	}

	@Override
	public String wt_dc_enabled() {
		return "true";
	}

	@Override
	public String wt_dc_event_retry_maximum() {
		return "5";
	}

	@Override
	public String wt_dc_event_table_size_maximum() {
		return "10000";
	}

	@Override
	public String wt_dc_request_permission() {
		return "false";
	}

	@Override
	public String wt_dc_session_maximum() {
		// 480 minutes is eight hours before a forced session timeout.
		return "480";
	}

	@Override
	public String wt_dc_session_timeout() {
		return "30";
	}

	@Override
	public abstract String wt_dc_timezone();

	@Override
	public String wt_dc_url() {
		return "https://dc.calnenix.com/v1";
	}
	
	@Override
	public String wt_dc_persist_events() {
		return "true";
	}
}
