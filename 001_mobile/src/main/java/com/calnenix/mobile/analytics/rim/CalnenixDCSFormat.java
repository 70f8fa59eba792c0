package com.calnenix.mobile.analytics.rim;

import net.rim.device.api.util.LongEnumeration;
import net.rim.device.api.util.LongHashtable;
import net.rim.device.api.util.StringUtilities;

/**
 * 
 * <p><b>DCSFormat</b> defines the formats the events can be sent in.</p>
 */
public final class CalnenixDCSFormat 
{
    /**
     * <p>Name of the format</p>
     */
    private final String _name;
    /**
     * Filled by the constructor. It must stay declared above PLAIN and XML, because static fields
     * initialise in text order and the constructor would otherwise put into a null table.
     */
    static final LongHashtable formats = new LongHashtable();
    /**
     * 
     * <p>Set event settings to plain text </p>
     */
    public static final CalnenixDCSFormat PLAIN = new CalnenixDCSFormat("plain");
    /**
     * 
     * <p>Set event settings to XML text </p>
     */
    public static final CalnenixDCSFormat XML = new CalnenixDCSFormat("xml");
    /**
     * Has to follow PLAIN so that PLAIN._name is already set when the fallback key is computed.
     */
    private static final long defaultKey = StringUtilities.stringHashToLong(PLAIN._name);

    private CalnenixDCSFormat(String name)
    {
        _name = name;
        formats.put(StringUtilities.stringHashToLong(name), this);
    }
    public String toString()
    {
        return _name;
    }
    
    /**
     * Scans every registered format and compares names ignoring case. A null or unknown name never
     * matches and falls back to PLAIN.
     */
    public static CalnenixDCSFormat getFormat(String name)
    {

        LongEnumeration iter = formats.keys();
        
        while (iter.hasMoreElements())
        {
            long key = iter.nextElement();
            if (((CalnenixDCSFormat) formats.get(key))._name.equalsIgnoreCase(name))
            {
                return (CalnenixDCSFormat) formats.get(key);
            }
        }
        return (CalnenixDCSFormat) formats.get(defaultKey);
    }
}
