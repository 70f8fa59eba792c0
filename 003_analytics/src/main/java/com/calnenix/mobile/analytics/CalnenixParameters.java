package com.calnenix.mobile.analytics;

import java.util.regex.Pattern;

/**
 * The Calnenix data parameters
 * 
 * 
 */
public enum CalnenixParameters {
	//starting
	DCS_URI("dcsuri"),
	/**
	 * The second argument is a display name; the first is the wire key.
	 */
	DCS_UA("dcsua", "User-Agent"),
	
	//Customer
	WT_CO_F("WT.co_f", "Visitor ID"),
	
	//Check Visitor
	WT_FR("WT.fr"),
	WT_CO("WT.co"),
	
	//Visit
	WT_VTID("WT.vtid", "Visit ID"),
	WT_VT_F_TLH("WT.vt_f_tlh", "Time last hit"),
	
	//Visit Session
	WT_VTVS("WT.vtvs", "Visit ID"),
	WT_VT_SID("WT.vt_sid"),
	
	//Facts (count)
	WT_VT_F_S("WT.vt_f_s"),
	WT_VT_RS("WT.vt_rs"),
	WT_VT_F_D("WT.vt_f_d"),
	WT_VT_F("WT.vt_f"),
	
    WT_DL("WT.dl"),
    WT_TZ("WT.tz"),
    WT_TI("WT.ti", "Page Title"),
    WT_PI("WT.pi", "Page of Interest"),
    WT_CG_N("WT.cg_n", "Content Group"),
    WT_SR("WT.sr", "Screen Resolution"),
	
	//Facts (category)
    WT_CT("WT.ct", "Connection Type"),
    
    
    
	//Device Info
	WT_SYS("WT.sys"),
	WT_AV("WT.av"),
	WT_A_NM("WT.a_nm"),
	WT_A_CAT("WT.a_cat"),
	WT_A_PUB("WT.a_pub"),
	WT_DM("WT.dm"),
	WT_OS("WT.os"),
	WT_DC("WT.dc", "Sim Operator Name"),
	
	//Error Tracking
	WT_ER("WT.er"),
	WT_ER_TH("WT.er_th"),
	WT_ER_ST("WT.er_st"),
	
	//Activity Tracking
	WT_EV("WT.ev"),
	WT_ETS("WT.ets"),
	
	//Mobile Tagging
	WT_CLIP_EV("WT.clip_ev"),
	WT_CLIP_N("WT.clip_n"),
	WT_CLIP_T("WT.clip_t"),
	
	//Products
	WT_PN_ID("WT.pn_id", "Product ID"),
	WT_PN_SKU("WT.pn_sku", "Product SKU"),
	WT_PN("WT.pn", "Product Name"),

	//Conversion
	WT_SI_CS("WT.si_cs", "Conversion step", ParameterDataType.ONE),
    WT_CONV("WT.conv", "Conversion name"),

    //Ad Impression
	WT_A_AN("WT.a_an","Ad name"),
	WT_A_AI("WT.a_ai","Ad impression"),
    WT_OSS("WT.oss","Search phrase"),
    WT_OSS_R("WT.oss_r","Search result"),
    WT_A_AC("WT.a_ac","Ad click"),
	
    //Geolocation
	WT_GC("WT.gc", ParameterDataType.GPS_COORD),

	//Country and default locale
	WT_G_CO("WT.g_co","Country code"),
	WT_UL("WT.ul","Default locale language"),
    WT_UC("WT.uc","Default locale country"),

    //Data Services
	DCS_VERBOSE("dcsverbose"),
	DCS_FORMAT("dcsformat"),

	//Facts (duration)
	WT_DUR_S("WT.dur_s"),
	WT_DUR_V("WT.dur_v"),
	WT_DUR_I("WT.dur_i");


	private final String _keyName;
	private final String _name;
	private final ParameterDataType _type;

	/**
	 * Defaults to ALPHANUMERIC, with the wire key as the display name.
	 */
	CalnenixParameters(String keyName) {
		_keyName=keyName;
		_name=keyName;
		_type=ParameterDataType.ALPHANUMERIC;
	}
	CalnenixParameters(String keyName, ParameterDataType type) {
		_keyName=keyName;
		_name=keyName;
		_type=type;
	}
	CalnenixParameters(String keyName, String name) {
		_keyName=keyName;
		_name=name;
		_type=ParameterDataType.ALPHANUMERIC;
	}
	CalnenixParameters(String keyName, String name, ParameterDataType type) {
		_keyName=keyName;
		_name=name;
		_type=type;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the wire key, not the constant name. CalnenixParameterFactory uses it for map
		// keys and its lookup table.
		return _keyName;
	}

	/**
	 * Checks that the value is of the correct {@link ParameterDataType}
	 * @param wtParam the {@link CalnenixParameters} to check
	 * @param value the value to check
	 * @return true if legal
	 * @throws IllegalCalnenixParameterValueException if the value is not legal
	 */
	public static boolean validateParameterValue(CalnenixParameters wtParam, String value) throws IllegalCalnenixParameterValueException {
		// Only the data type is checked here, not any regular expression.
		if(!validateValue(wtParam._type, value)) {
			throw new IllegalCalnenixParameterValueException("Invalid Value for given key's datatype," + wtParam._type.getFormatMsg());
		}
		return true;
	}

	private static boolean validateValue(ParameterDataType type, String value) {
		switch(type) {
		// Integer.valueOf accepts a leading sign but rejects whitespace, decimals and values
		// outside int range.
		case INTEGER:
			try {
				Integer.valueOf(value);
			} catch(NumberFormatException nfe) {
				return false;
			}
			return true;
		case INTEGER_GT_ZERO:
			try {
				// Zero and positive values pass; negatives fail.
				Integer result = Integer.valueOf(value);
				return result >= 0;
			} catch(NumberFormatException nfe) {
				return false;
			}
		case INTEGER_24:
			try {
				Integer result = Integer.valueOf(value);
				return result >= 0 && result <= 23;
			} catch(NumberFormatException nfe) {
				return false;
			}
		// Same rules as INTEGER, with long range.
		case LONG:
			try {
				Long.valueOf(value);
			} catch(NumberFormatException nfe) {
				return false;
			}
			return true;
		// These three types accept any value at this stage.
		case NUMERIC_DATE:
			return true;
		case ALPHANUMERIC:
			return true;
		case GPS_COORD:
			return true;
		case ONE:
			return "1".equals(value);
		// A type without a case is rejected.
		default:
			return false;
		}
	}

	private static boolean validateFormat(CalnenixParameters wtParam, String value) {
		boolean isFormatOk = true;
		if(wtParam._type.hasRegEx()) {
			isFormatOk = Pattern.matches(wtParam._type._regEx, value);
			switch(wtParam) {
			case DCS_URI:
				// checks whether a "/" in front of a single value page would match
				if(!isFormatOk && value.charAt(0) != '/' &&
						Pattern.matches(wtParam._type._regEx, "/" + value)) {
				}
				break;
			}
		}
		return isFormatOk;
	}

	/**
	 * The different types of data values for parameters
	 */
	private static enum ParameterDataType {
		/** A non-negative integer */
		INTEGER_GT_ZERO("Integer value greater than zero"),
		/** An integer */
		INTEGER("Integer, unbounded"),
		/**An integer from 0 to 23 */
		INTEGER_24("Integer value x, 0<= x <=23"),
		/**A long, not quite type safe */
		LONG("Long value"),
		/**Just an Alphanumeric value - any validation is specific to the parameter
		 *A prefix character '/' is allowed */
		ALPHANUMERIC("Alphanumeric value", "/([a-zA-Z0-9_-]+)+/?"),
		/**Just an integer valued 1 */
		ONE("Integer value = 1"),
		/**Date value MM/DD/YY */
		NUMERIC_DATE("Date format MM/DD/YY"),
		/**GPS coordinates lat,long */
		GPS_COORD("<lat>,<lon>")
		;
		private final String _formatMsg;
		private final String _regEx;
		ParameterDataType(String formatMsg){
			_formatMsg=formatMsg;
			_regEx="";
		}
		ParameterDataType(String formatMsg, String regEx){
			_formatMsg=formatMsg;
			_regEx=regEx;
		}
		public String getFormatMsg() {
			return _formatMsg;
		}

		public String getReg() {
			return _regEx;
		}
		/**
		 * Indicates if data needs to be validated with a regular expression
		 * @return true if a regular expression is set
		 */
		public boolean hasRegEx() {
			// Only ALPHANUMERIC sets a pattern; the others use the empty string.
			return _regEx != null && _regEx.length()>0;
		}
	}
}
