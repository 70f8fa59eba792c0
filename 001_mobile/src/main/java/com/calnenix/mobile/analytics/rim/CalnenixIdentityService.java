package com.calnenix.mobile.analytics.rim;

import java.util.Date;

/**
 * <p><b>CalnenixIdentityService</b> class manage the Calnenix Id. </p>
 */
public final class CalnenixIdentityService
{
    
    private  CalnenixDataCollector _dataCollector;
    
    public CalnenixIdentityService(CalnenixDataCollector dataCollector)
    {
        _dataCollector = dataCollector;
    }
    /**
     * 
     * @param idMethod RIM , system etc.
     * @return id generated using above methods.
     */
    public  String getConfiguredUniqueId(CalnenixIdMethod idMethod)
    {
       // Sources are tried in order, and the first value longer than two characters wins. If none
       // qualifies, the last source's value is returned, which may be null or short.
       String id = "";

        if (idMethod.getIdSources() == null)
        {
            return null;
        }

        CalnenixRIMIdValues[] idValueSources = idMethod.getIdSources();

        for (int i = 0; i < idValueSources.length; i++)
        {
            id = getCalnenixRIMIdValue(idValueSources[i]);
            if (id != null && id.length() > 2)
                return id;
        }

        return id;
    }

   
    /**
     * A null type gives an empty string. SIM_ID reads the SIM card number, MOBILE_ID reads
     * getMobileNetworkId, RIM_PIN_HASHED the hashed device PIN, and any other type gets a fresh
     * random id.
     */
    private String getCalnenixRIMIdValue(CalnenixRIMIdValues idValueType)
    {
        if (idValueType == null)
        {
            return "";
        }
        
        if (idValueType == CalnenixRIMIdValues.RANDOM_ID)
        {
            return CalnenixRIMValueFetcher.getUniqueId(new Date(),System.currentTimeMillis());
        }
        
        if (idValueType == CalnenixRIMIdValues.RIM_PIN_HASHED)
        {
            return CalnenixRIMValueFetcher.getBlackBerryDevicePIN();
        }
        
        if (idValueType == CalnenixRIMIdValues.MOBILE_ID)
        {
            return CalnenixRIMValueFetcher.getMobileNetworkId();
        }
        
        if (idValueType == CalnenixRIMIdValues.SIM_ID)
        {
            return CalnenixRIMValueFetcher.getSimNum();
        }
        
        return CalnenixRIMValueFetcher.getUniqueId(new Date(),System.currentTimeMillis());

    }
    
}
