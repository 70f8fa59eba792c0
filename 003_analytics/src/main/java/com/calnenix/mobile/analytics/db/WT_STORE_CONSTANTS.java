package com.calnenix.mobile.analytics.db;

import android.provider.BaseColumns;

/**
 * Constants and table definitions
 */
public interface WT_STORE_CONSTANTS extends BaseColumns {


	/**
	 * Old retry table name, used when upgrading from V1
	 */
	public static final String 	V1_UPGRADE_TABLES_OLD_RETRY = "tbl_calnenix_retry_events";

	/**
	 * Tags of the tagged data table
	 */
	public static final String 	EVENT_TABLE_NAME	= "tbl_calnenix_events";
	public static final String 	EVENT_IDX_NAME		= "idxl_calnenix_events";

	/**
	 * Tags of the state var table
	 */
	public static final String 	STATE_VAR_TABLE_NAME = "tbl_calnenix_state_vars";

	/**
	 * Column names for event store table
	 */
	public static final String 	UTC					= "event_utc";
	/**
	 * This column is not in MAIN_QUEUE_TABLE_FROM, so queries using that projection do not read
	 * it.
	 */
	public static final String 	URI					= "wt_app_uri";
	public static final String 	PAYLOAD				= "querystring_payload";
	public static final String 	RETRY_COUNT			= "retry_count";
	public static final String 	RESPONSE_CODE		= "response_code";

	/**
	 * State var table colunm names
	 */
	public static final String	STATE_VAR_NAME		= "state_var_name";
	public static final String	STATE_VAR_VALUE		= "state_var_value";

	/**
	 * Main event table query constants
	 */
	public static final String[] MAIN_QUEUE_TABLE_FROM	  = {
		_ID,
		UTC,
		PAYLOAD,
		RETRY_COUNT,
		RESPONSE_CODE,
	};
	/**
	 * Ascending UTC returns the oldest events first. The surrounding spaces let the clause be
	 * joined into SQL text without extra padding.
	 */
	public static final String MAIN_QUEUE_TABLE_ORDER_BY 	  	= UTC + " ASC ";
	/**
	 * Descending order puts the newest events first.
	 */
	public static final String MAIN_QUEUE_TABLE_ORDER_BY_DESC 	= UTC + " DESC ";

	/**
	 * State var table query constants
	 */
	public static final String[] STATE_VAR_TABLE_FROM	  = {
		_ID,
		STATE_VAR_NAME,
		STATE_VAR_VALUE,
	};

	public static final String LAST_VIEW_TIME_IN_SESSION = "lastViewTimeInSession";
    public static final String FIRST_EXECUTION_TIME = "firstExecutionTime";

}
