/*
 * Maps configuration names to ordered lists of device-id sources. Each constructor registers its
 * instance in the static methods table, keyed by the StringUtilities hash of its name, so creating
 * the public constants fills the table. getIdMethod then resolves a name against that table,
 * falling back to RIM_PIN_HASH.
 */
package com.calnenix.mobile.analytics.rim;

import net.rim.device.api.util.LongEnumeration;
import net.rim.device.api.util.LongHashtable;
import net.rim.device.api.util.StringUtilities;

/**
 * 
 * <p><b>CalnenixIdMethod</b> HashTable to set all the Id
 * type.</p>
 */
public final class CalnenixIdMethod 
{

	/**
	 * <p>Hashtable store all the method types like RIM_PIN_HASH , SYSTEM_ID etc.</p>
	 */
    static final LongHashtable methods = new LongHashtable();
    /**
     * 
     * <p>method to set the Calnenix Id.</p>
     */
    public static final CalnenixIdMethod RIM_PIN_HASH = new CalnenixIdMethod("rim_pin_hash", new CalnenixRIMIdValues[] { CalnenixRIMIdValues.RIM_PIN_HASHED, CalnenixRIMIdValues.RANDOM_ID } );
    /**
     * 
     * <p>method to set the Calnenix Id.</p>
     */
    public static final CalnenixIdMethod SYSTEM_ID_EXTENDED = new CalnenixIdMethod("system_id_extended", new CalnenixRIMIdValues[] { CalnenixRIMIdValues.SIM_ID, CalnenixRIMIdValues.MOBILE_ID, CalnenixRIMIdValues.RIM_PIN_HASHED, CalnenixRIMIdValues.RANDOM_ID } );
    /**
     * 
     * <p>method to set the Calnenix Id.</p>
     */
    public static final CalnenixIdMethod SYSTEM_ID = new CalnenixIdMethod("system_id", new CalnenixRIMIdValues[] { CalnenixRIMIdValues.MOBILE_ID, CalnenixRIMIdValues.RANDOM_ID } );
    /**
     * 
     * <p>method to set the Calnenix Id.</p>
     */
    public static final CalnenixIdMethod CUSTOM_ID = new CalnenixIdMethod("custom_id", new CalnenixRIMIdValues[] { CalnenixRIMIdValues.RANDOM_ID } );
    /**
     * Static initializers run in text order, so this must follow the constants: RIM_PIN_HASH is
     * already built and registered when its name is hashed here.
     */
    private static final long defaultKey = StringUtilities.stringHashToLong(CalnenixIdMethod.RIM_PIN_HASH.getName());

    
    
    private final String _name;
    private final CalnenixRIMIdValues[] _idSources;
    
    /**
     * Gives an empty source list. A second instance with the same name would replace the first in
     * the table, because both put under the same key.
     */
    CalnenixIdMethod(String name)
    {
        _name = name;
        _idSources = new CalnenixRIMIdValues[] {}; 
        methods.put(StringUtilities.stringHashToLong(name),this);
    }
    
    CalnenixIdMethod(String name,CalnenixRIMIdValues[] idSources)
    {
        _name = name;
        _idSources = idSources;  
        methods.put(StringUtilities.stringHashToLong(name),this);
    }
    
    public String getName()
    {
        return _name;
    }
    
    public CalnenixRIMIdValues [] getIdSources()
    {
        return _idSources;
    }
    
    public static CalnenixIdMethod getIdMethod(String name)
    {

        LongEnumeration iter = methods.keys();
       
        // A null or empty name returns RIM_PIN_HASH without scanning the table.
        if (name == null || name.equals("")) {
           return (CalnenixIdMethod) methods.get(defaultKey);
        }
        
        // A linear scan compares stored names ignoring case, so "SYSTEM_ID" finds system_id. The
        // hash keys are only used to fetch entries, not to look up the name.
        while (iter.hasMoreElements())
        {
            long key = iter.nextElement();
            if (((CalnenixIdMethod) methods.get(key))._name.equalsIgnoreCase(name))
            {
                return (CalnenixIdMethod) methods.get(key);
            }
        }
        
        // An unmatched name such as "imei" also falls back to RIM_PIN_HASH.
        return (CalnenixIdMethod) methods.get(defaultKey);
    }
}
