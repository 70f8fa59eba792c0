package com.calnenix.mobile.analytics.rim.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one config entry: a key, its string fields, and an N value that stays -1 until set.
 */
public class XMLObject {

    /**
     * The Config Key
     */
    private String configKey = "";

    /**
     * Hashtable that will store all XMLObject Fields.
     */
    private Hashtable mFields = new Hashtable();
    /**
     * Holds the N value.
     */
    private int mN = -1;

    //
    // Accessor methods

    /**
    * Returns the N value
    * @return N
    */
    public int getN() {
        return mN;
    }
    
    /**
    * Sets the N value
    * @param n
    */
    public void setN(int n){
        mN = n;
    }

    /**
     * Returns TRUE if the field exist in this XMLObject 
     * @param key
     * @return
     */
    public boolean isFieldExist(String key)
    {
        return mFields.containsKey(key);
    }
    
    /**
     * Return field value
     * @param key
     * @return
     */
    public String getStringField(String key)
    {
        // Returns null when the key is absent.
        return (String)mFields.get(key);
    }

    /**
     * Sets field value
     * @param key
     * @param value
     */
    public void setStringField(String key, String value)
    {
        // Hashtable rejects null keys and values, so a null key or value here throws.
        mFields.put(key, value);
    }
    

	    
    /**
	 * @return the configKey
	 */
	public String getConfigKey() {
		return configKey;
	}

	/**
	 * @param configKey the configKey to set
	 */
	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	//
    // Public methods
    public String toString(){
        // Field order follows Hashtable enumeration, not insertion order.
        StringBuffer sb = new StringBuffer();
        sb.append("N:" + mN + ";");
        Enumeration keys = mFields.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            sb.append(key + ":" + mFields.get(key) + ";\n");
        }
        return sb.toString();
    }
    
}
