package com.calnenix.mobile.analytics.rim;

import net.rim.device.api.util.LongEnumeration;
import net.rim.device.api.util.LongHashtable;
import net.rim.device.api.util.StringUtilities;

/**
 * This class holds an inventory of CalneNix parameters available for the JME platform. Feel free to
 * add more parameters as you need them or if they are newly available. 
 * 
 */

public class CalnenixParameters
{
	/**
	 * Keys are StringUtilities.stringHashToLong of the name. A duplicate name or hash collision
	 * replaces the earlier entry, so getValues returns fewer items than there are constants.
	 */
	private static final LongHashtable parameters = new LongHashtable();

	/**
	 * These constants must stay below the parameters table. The constructor puts into it, and
	 * static fields initialize in textual order, so moving the table down would make the first
	 * constructor throw NullPointerException.
	 */
	public static final CalnenixParameters
	   // DCS URI
	   DCS_URI			= new CalnenixParameters("dcsuri"), 
	   // User Agent
	   DCS_UA			= new CalnenixParameters("dcs_ua"), 
	   // CalneNix.CoFlag 
	   WT_CO_F			= new CalnenixParameters("WT.co_f"), 
	   // CalneNix.CoNoFlag 
	   WT_CO			= new CalnenixParameters("WT.co"), 
	   // CalneNix.VisitorTrackingId 
	   WT_VTID			= new CalnenixParameters("WT.vtid"),
	   // CalneNix.VisitorTrackingVisitStartTime 
	   WT_VTVS			= new CalnenixParameters("WT.vtvs"), 
	   // CalneNix.VisitorTrackingSessionId 
	   WT_VT_SID		= new CalnenixParameters("WT.vt_sid"),
	   // Visitor Tracking File Start 
	   WT_VT_F_S		= new CalnenixParameters("WT.vt_f_s"), 
	   // Visitor Tracking File Days 
	   WT_VT_F_D		= new CalnenixParameters("WT.vt_f_d"),
	   // Visitor Tracking First Visit Flag 
	   WT_VT_F			= new CalnenixParameters("WT.vt_f"),
	   // Download Link and Raise Link Name Overload
	   WT_DL			= new CalnenixParameters("WT.dl"),
	   // GMT time zone value
	   WT_TZ			= new CalnenixParameters("WT.tz"),
	   // Title
	   WT_TI			= new CalnenixParameters("WT.ti"),
	   // Page Id (DCS ID) override
	   WT_PI			= new CalnenixParameters("WT.pi"),
	   // Content Group 
	   WT_CG_N			= new CalnenixParameters("WT.cg_n"),
	   // Screen Resolution 
	   WT_SR			= new CalnenixParameters("WT.sr"),
	   // ConnectionType 
	   WT_CT			= new CalnenixParameters("WT.ct"),
	   // Browser OS
	   WT_SYS			= new CalnenixParameters("WT.sys"),
	   // App Version
	   WT_AV			= new CalnenixParameters("WT.av"),
	   // App Name 
	   WT_A_NM			= new CalnenixParameters("WT.a_nm"),
	   // App Category 
	   WT_A_CAT			= new CalnenixParameters("WT.a_cat"),
	   // App Publisher 
	   WT_A_PUB			= new CalnenixParameters("WT.a_pub"),
	   // Device Carrier 
	   WT_DC			= new CalnenixParameters("WT.dc"),
	   // Device Model 
	   WT_DM			= new CalnenixParameters("WT.dm"),
	   // Operating System 
	   WT_OS			= new CalnenixParameters("WT.os"),
	   // Error Code 
	   WT_ER			= new CalnenixParameters("WT.er"),
	   // Event
	   WT_EV			= new CalnenixParameters("WT.ev"),
	   // Event Time Stamp
	   WT_ETS			= new CalnenixParameters("WT.ets"),
	   // Click Tracking Event Overload 
	   WT_CLIP_EV		= new CalnenixParameters("WT.clip_ev"),
	   // Click Tracking Name 
	   WT_CLIP_N		= new CalnenixParameters("WT.clip_n"),
	   // Click Tracking Link Type 
	   WT_CLIP_T		= new CalnenixParameters("WT.clip_t"),
	   // Product Page Id 
	   WT_PN_ID			= new CalnenixParameters("WT.pn_id"),
	   // Product Page Sku 
	   WT_PN_SKU		= new CalnenixParameters("WT.pn_sku"),
	   // Product Page Name 
	   WT_PN			= new CalnenixParameters("WT.pn"),
	   // SI/RF Check (for personalization)
	   WT_SI_CS			= new CalnenixParameters("WT.si_cs"),
	   // Conversion Event Name
	   WT_CONV			= new CalnenixParameters("WT.conv"),
	   // Analytics Action Name
	   WT_A_AN			= new CalnenixParameters("WT.a_an"),
	   // Analytics Action Category
	   WT_A_AC			= new CalnenixParameters("WT.a_ac"),
	   // Analytics Action Info 
	   WT_A_AI			= new CalnenixParameters("WT.a_ai"),
	   // Location Search String
	   WT_OSS			= new CalnenixParameters("WT.oss"),
	   // Location Search Results
	   WT_OSS_R			= new CalnenixParameters("WT.oss_r"),
	   // Country Code
	   WT_G_CO			= new CalnenixParameters("WT.g_co"),
	   // User Language
	   WT_UL			= new CalnenixParameters("WT.ul"),
	   // User Country Code
	   WT_UC			= new CalnenixParameters("WT.uc"),
	   WT_GC			= new CalnenixParameters("WT.gc"),
/* non standard fields for mobile app that are sent during dcs request */
	   // DCS Verbose flag for mobile debugging
	   DCS_VERBOSE		= new CalnenixParameters("dcsverbose"),
	   // DCS body format (if XML, transform parameters into XML format)
	   DCS_FORMAT		= new CalnenixParameters("dcsformat");
	
	
	/**
	 * Returns an instance of {@link CalnenixParameters} object for a given key name
	 * if native parameter.
	 */
	public static CalnenixParameters getParameter(String keyName)
	{
		// Returns null for names that are not built-in parameters.
		return (CalnenixParameters)parameters.get(StringUtilities.stringHashToLong(keyName));
	}
	
	
	private final String _keyName; 
	/**
	 * Register the parameter in the static hashtable.
	 * 
	 * @param keyName
	 */
	private CalnenixParameters(String keyName)
	{
		this._keyName = keyName;
		// The constructor is private and only used by the constants above, so the table is
		// complete and fixed once class initialization ends.
		parameters.put(StringUtilities.stringHashToLong(this._keyName), this);
	}
	
	public String toString()
	{
		// This is the wire name. CalnenixParameterFactory uses it as the hashtable key for data
		// and its cache.
		return _keyName;
	}
	
	public static CalnenixParameters[] getValues()
	{
		// The order follows hashtable enumeration, not declaration order.
		LongEnumeration lenum = parameters.keys();
		
		// Sizing before iterating works only because no entries are added after class
		// initialization.
		CalnenixParameters[] values = new CalnenixParameters[parameters.size()];
		
		int count=0;
		while (lenum.hasMoreElements())
		{
			values[count++] = (CalnenixParameters)parameters.get(lenum.nextElement());
		}
		return values;
	}
}
