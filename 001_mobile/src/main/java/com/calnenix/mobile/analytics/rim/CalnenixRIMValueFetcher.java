package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.rim.util.CalnenixEncodeUtils;

import java.util.Date;
import java.util.Random;

import net.rim.device.api.i18n.Locale;
import net.rim.device.api.system.CDMAInfo;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GPRSInfo;
import net.rim.device.api.system.IDENInfo;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.system.SIMCardException;
import net.rim.device.api.system.SIMCardInfo;

public abstract class CalnenixRIMValueFetcher {

	public static final String CONN_TYPE_CDMA="CDMA";
	public static final String CONN_TYPE_GPRS="GPRS";
	public static final String CONN_TYPE_UMTS="UMTS";
	public static final String CONN_TYPE_3GPP="3GPP";
	public static final String CONN_TYPE_IDEN="IDEN";
	public static final String CONN_TYPE_WIFI="WiFi";
	public static final String CONN_TYPE_UNKNOWN="unknown";

	public static String getDataCarrier() {
		String res = null;
		try {
			res = RadioInfo.getCurrentNetworkName();
			// An empty network name becomes "unknown", while an exception returns null.
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().e("Exception fetching RadioInfo.getCurrentNetworkName", ex);
			res = null;
		}
		return res;
	}

	public static String getCountryCode() {
		String res = null;
		try {
			res = RadioInfo.getNetworkCountryCode(RadioInfo.getCurrentNetworkIndex());
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().e("Exception fetching RadioInfo.getCountryCode", ex);
			res = null;
		}
		return res;
	}

	public static String getLocaleLanguage() {
		String res = null;
		try {
			res = Locale.getDefault().getDisplayLanguage();
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().e("Exception fetching Locale.getDefault.getDisplayLanguage", ex);
			res = null;
		}
		return res;
	}

	public static String getLocaleCountry(){
		String res = null;
		try {
			res = Locale.getDefault().getDisplayCountry();
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().e("Exception fetching Locale.getDefault.getDisplayCountry", ex);
			res = null;
		}
		return res;
	}
	
	public static String getPlatformVersion() {
		String res = null;
		try {
			res = DeviceInfo.getSoftwareVersion(); 
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching DeviceInfo.getSoftwareVersion", ex);
			res = null;
		}
		return res;
	}

	public static String getDeviceModel() {
		String res = null;
		try {
			res = DeviceInfo.getDeviceName(); 
			if (res == null || res.equals("")) {
				res = "unknown";
			}
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching DeviceInfo.getDeviceName", ex);
			res = null;
		}
		return res;
	}
/**
 * Attempt to determine the type of connection you are currently using.
 * @return the connection type, or null on failure
 */
	public static String getConnectionType() {
		try {
			String type = "";

			int activeWafs = RadioInfo.getActiveWAFs();

            // The WLAN bit is tested first, so with several radios active WiFi wins, then 3GPP,
            // CDMA and IDEN.
            if((activeWafs & RadioInfo.WAF_WLAN) != 0) {
                type = CONN_TYPE_WIFI;
            } else if((activeWafs & RadioInfo.WAF_3GPP) != 0) {
                type = CONN_TYPE_3GPP;
            } else if((activeWafs & RadioInfo.WAF_CDMA) != 0) {
                type = CONN_TYPE_CDMA;
            } else if((activeWafs & RadioInfo.WAF_IDEN) != 0) {
                type = CONN_TYPE_IDEN;
            } else {
                /*
                 * Future-proofing: it is possible that a
                 * future version of Blackberry OS will support
                 * a new radio technology; we handle this for
                 * graceful degradation.
                 */
                type = CONN_TYPE_UNKNOWN;
            }
			return type;
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching ActiveNetworkInfo value", ex);
			return null;
		}
	}
	
	/*
	 * Returns the device id (PIN) as a string.
	 */
	public static String getDeviceId(Object ctx) {
		try {
			String deviceid = String.valueOf(DeviceInfo.getDeviceId());
			if (deviceid == null) deviceid = "unknown";
			return deviceid;
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching DeviceInfo.getDeviceId", ex);
			return null;
		}
	}
/**
 * Generate a unique id based on a time stamp and seed.
 * @param time
 * @param seed
 * @return the generated id
 */
	public static String getUniqueId(Date time, long seed) {
		// The result is always 32 characters when the time string has at most 30 digits. For
		// example, a 13-digit millisecond value gives "2", then 18 random hex digits, then the 13
		// digits. The same time and seed always give the same id.
		String uniqueId = "2";
		String timeDigits = String.valueOf(time.getTime());
		Random rnd = new Random(seed);
		for (int i = 2; i <= (32 - timeDigits.length()); i++) {
			uniqueId = uniqueId + Integer.toHexString(rnd.nextInt(16));
		}
		uniqueId = uniqueId + timeDigits;
		return uniqueId;
	}

	/**
	 * Obtain a hash of the PIN number of a blackberry to calculate a 'visitorId'.
	 * If it cannot be retrieved this code will return the empty string ''.
	 *  
	 * @return The Base64 SHA-1 hash of the device PIN, or the empty string.
	 */	
	public static String getBlackBerryDevicePIN(){
		// Returns a Base64 SHA-1 hash of the PIN rather than the PIN itself, and "" on any
		// failure.
		String res = "";
		try{
			res =Integer.toString(DeviceInfo.getDeviceId());
		}catch(Exception e){
			CalnenixDataCollector.getLog().d("Unknown Exception, unable to extract Blackberry ID", e);
			return "";
		}
		
		if(res.equals("")) return "";
		
		try{
			res = CalnenixEncodeUtils.toBase64SHA1Hash(res);
		}catch(Exception e){
			CalnenixDataCollector.getLog().d("Unknown Exception encoding BB PIN ID", e);
			return "";
		}
		return res;	
	}
	
	/**
	 * Obtain the SIM card value of a device to calculate a 'visitorId'.
	 * If it cannot be retrieved this code will return the empty string ''.
	 *
	 * @return A valid String representation of the SIM card id number or the empty string.
	 */	
	public static String getSimNum(){
		String res = "";
		try{
			// SIMCardException is caught separately only to log a specific message; both paths
			// return "".
			res = BCDToString(SIMCardInfo.getIMSI());
		}catch(SIMCardException e){
			CalnenixDataCollector.getLog().d("SIMCardException unable to extract SIM card ID", e);
			return "";
		}catch(Exception e){
			CalnenixDataCollector.getLog().d("Unknown Exception unable to extract SIM card ID", e);
			return "";
		}
		return res;		
	}

	/**
	 * Get the I8N type of the network we are running against, possiblities include
	 * CDMA,GPRS,IDEN,UMTS, and WiFi.
	 *
	 * @return STRING description of the connection type.
	 */ 
    public static String getNetworkType(){ 
            try { 
                    String type=""; 
                    // RadioInfo network type codes: 4 CDMA, 3 GPRS, 7 UMTS, 5 IDEN, 6 WiFi
                    if(RadioInfo.getNetworkType()==4){ 
                            type = CONN_TYPE_CDMA; 
                    }else if(RadioInfo.getNetworkType()==3){ 
                            type = CONN_TYPE_GPRS; 
                    }else if(RadioInfo.getNetworkType()==7){ 
                            type = CONN_TYPE_UMTS; 
                    }else if(RadioInfo.getNetworkType()==5){
                            type = CONN_TYPE_IDEN;
                    }else if(RadioInfo.getNetworkType()==6){
                    	type = CONN_TYPE_WIFI;
                    }else{ 
                            type = CONN_TYPE_UNKNOWN; 
                    } 
                    return type; 
            } catch (Exception ex) { 
                    CalnenixDataCollector.getLog().d("Exception fetching ActiveNetworkInfo value", ex); 
            } 
            return null; 
    } 
	
    /**
     * Get the mobile connected networks id.
     * @return STRING identifying the device (hopefully uniquely).
     */
	public static String getMobileNetworkId(){ 
		String res = "";
	    try { 	    	
	        String networkType = getNetworkType();
	        // The == tests compare references and match only because getNetworkType returns these
	        // same constants, which are interned; building those strings at runtime would
	        // break every match.
	        if(networkType == CONN_TYPE_CDMA){
	        	res=Integer.toString(CDMAInfo.getESN());
	        }else if(networkType == CONN_TYPE_GPRS){
	        	res=GPRSInfo.imeiToString(GPRSInfo.getIMEI());
	        }else if(networkType == CONN_TYPE_IDEN){
	        	res=IDENInfo.imeiToString(IDENInfo.getIMEI());
	        }else if(networkType == CONN_TYPE_UMTS){
	        	res=GPRSInfo.imeiToString(GPRSInfo.getIMEI());
	        }else if(networkType != CONN_TYPE_WIFI){	        
	        	res=GPRSInfo.imeiToString(GPRSInfo.getIMEI());
	        }else{
	    		// On WiFi the GPRS IMEI, CDMA ESN and IDEN IMEI are tried in turn; if all fail,
	    		// res stays "".
	    		try{
	    	    	res=GPRSInfo.imeiToString(GPRSInfo.getIMEI());
	    		}catch(Exception e){
	    			//try again
	    			try{
	    				res=Integer.toString(CDMAInfo.getESN());
	    			}catch(Exception e2){
	    				//try again again
	    				try{
	    					res=IDENInfo.imeiToString(IDENInfo.getIMEI());
	    				}catch(Exception e3){	    					
	    					CalnenixDataCollector.getLog().d("Exception trying to probe for the Mobile Connection ID (e.g. IMEI) after discovering the users was currently using wificonnection ID. We tried CDMA, GPRS, IDEN and UMTS", e3);
	    				}
	    			}
	    		}
	        }
	        return res;
	    } catch (Exception ex) { 
	    	CalnenixDataCollector.getLog().d("Exception trying to extract the Mobile Connection ID (e.g. IMEI)", ex); 
	    } 
	    return "";
	} 
	
	protected static String BCDToString(byte[] bcdArray)
	{
		StringBuffer outString = new StringBuffer();
		for (int i = 0; i < bcdArray.length; i++)
		{
			// Each byte is written as its decimal value with no padding or separator. For example,
			// bytes {1, 23} give "123".
			outString.append(Integer.toString(bcdArray[i]));
		}

		return outString.toString();
	}
}
