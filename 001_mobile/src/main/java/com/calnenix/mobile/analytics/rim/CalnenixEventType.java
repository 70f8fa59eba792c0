package com.calnenix.mobile.analytics.rim;

import net.rim.device.api.util.LongEnumeration;
import net.rim.device.api.util.LongHashtable;
import net.rim.device.api.util.StringUtilities;

/**
 * <p><b>CalnenixEventType</b> class defines different types of events. Creation of any type of
 * event depend upon this class.</p>
 */
public final class CalnenixEventType
{
    //Map to store different type of events
    static final LongHashtable eventTypes = new LongHashtable();
    
    /**
     * Registered under a hash of the exact-case name. Lookups therefore scan by name instead of
     * hashing the caller's string, which keeps them case-insensitive.
     */
    private final String _name;
    
    /**
     * <p>APPLICATION_START event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_START = new CalnenixEventType("APPLICATION_START");
    /**
     * <p>APPLICATION_TERMINATE event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_TERMINATE = new CalnenixEventType("APPLICATION_TERMINATE");
    /**
     * <p>APPLICATION_BACKGROUND event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_BACKGROUND = new CalnenixEventType("APPLICATION_BACKGROUND");
    /**
     * <p>APPLICATION_FOREGROUND event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_FOREGROUND = new CalnenixEventType("APPLICATION_FOREGROUND");
    /**
     * <p>APPLICATION_ERROR event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_ERROR = new CalnenixEventType("APPLICATION_ERROR");
    /**
     * <p>APPLICATION_CONTENT_VIEW event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_CONTENT_VIEW = new CalnenixEventType("APPLICATION_CONTENT_VIEW");
    /**
     * <p>APPLICATION_SCREEN_VIEW event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_SCREEN_VIEW = new CalnenixEventType("APPLICATION_SCREEN_VIEW");
    /**
     * <p>APPLICATION_PRODUCT_VIEW event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_PRODUCT_VIEW = new CalnenixEventType("APPLICATION_PRODUCT_VIEW");
    /**
     * <p>APPLICATION_MEDIA_EVENT event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_MEDIA_EVENT = new CalnenixEventType("APPLICATION_MEDIA_EVENT");
    /**
     * <p>APPLICATION_CONVERSION event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_CONVERSION = new CalnenixEventType("APPLICATION_CONVERSION");
    /**
     * <p>APPLICATION_BUTTON_CLICK event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_BUTTON_CLICK = new CalnenixEventType("APPLICATION_BUTTON_CLICK");
    /**
     * <p>APPLICATION_CUSTOM event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_CUSTOM = new CalnenixEventType("APPLICATION_CUSTOM");
    /**
     * <p>APPLICATION_AD_CLICK event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_AD_CLICK = new CalnenixEventType("APPLICATION_AD_CLICK");
    /**
     * <p>APPLICATION_AD_IMPRESSION event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_AD_IMPRESSION = new CalnenixEventType("APPLICATION_AD_IMPRESSION");
    /**
     * <p>APPLICATION_SEARCH event type ID </p>
     */
    public static final CalnenixEventType APPLICATION_SEARCH = new CalnenixEventType("APPLICATION_SEARCH");
    /**
     * <p>ACTIVITY_START event type ID </p>
     */
    public static final CalnenixEventType ACTIVITY_START = new CalnenixEventType("ACTIVITY_START");
    /**
     * <p>ACTIVITY_END event type ID </p>
     */
    public static final CalnenixEventType ACTIVITY_END = new CalnenixEventType("ACTIVITY_END");
    /**
     * <p>ACTIVITY_PAUSE event type ID </p>
     */
    public static final CalnenixEventType ACTIVITY_PAUSE = new CalnenixEventType("ACTIVITY_PAUSE");
    /**
     * Must stay below APPLICATION_CUSTOM, because static fields initialise in text order and the
     * name must already be set.
     */
    private static final long defaultKey = StringUtilities.stringHashToLong(CalnenixEventType.APPLICATION_CUSTOM._name);

    private CalnenixEventType(String name)
    {
        _name = name;
        // Runs during static initialisation. eventTypes is declared first so it exists before the
        // first constant is built. Two names with the same long hash would leave only the later
        // one in the table.
        eventTypes.put(StringUtilities.stringHashToLong(_name),this);
    }
    public String toString()
    {
        return _name;
    }
    /**
     * 
     * @param name Name of the event type, compared ignoring case
     * @return the matching event type, or APPLICATION_CUSTOM if none matches
     */
    public static CalnenixEventType getEventType(String name)
    {

        // Linear scan over all registered types. Since equalsIgnoreCase(null) is false, a null
        // name never matches.
        LongEnumeration iter = eventTypes.keys();
        
        while (iter.hasMoreElements())
        {
            long key = iter.nextElement();
            if (((CalnenixEventType) eventTypes.get(key))._name.equalsIgnoreCase(name))
            {
                return (CalnenixEventType) eventTypes.get(key);
            }
        }
        // Unknown or null names map to APPLICATION_CUSTOM.
        return (CalnenixEventType) eventTypes.get(defaultKey);
    }
}
