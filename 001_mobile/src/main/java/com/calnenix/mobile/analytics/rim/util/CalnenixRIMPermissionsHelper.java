/*
 * Checks and requests the device application permissions the data collector needs. Each static
 * constant pairs a readable name with the permission code passed to the platform
 * ApplicationPermissions API, and permissionGranted asks the manager afresh on every call.
 * requestPermissionsRequiredForCollection prompts the user for missing permissions, while
 * checkForMinimalPermissionsToCollect only tests what a given collection URL requires.
 */
package com.calnenix.mobile.analytics.rim.util;

import net.rim.device.api.applicationcontrol.ApplicationPermissions;
import net.rim.device.api.applicationcontrol.ApplicationPermissionsManager;

public class CalnenixRIMPermissionsHelper 
{
	public static final CalnenixRIMPermissionsHelper PERMISSION_EXTERNAL_CONNECTIONS = new CalnenixRIMPermissionsHelper("PERMISSION_EXTERNAL_CONNECTIONS", 7);
	public static final CalnenixRIMPermissionsHelper PERMISSION_WIFI = new CalnenixRIMPermissionsHelper("PERMISSION_WIFI", 19);
	public static final CalnenixRIMPermissionsHelper PERMISSION_INTERNAL_CONNECTIONS = new CalnenixRIMPermissionsHelper("PERMISSION_INTERNAL_CONNECTIONS", 10);
	public static final CalnenixRIMPermissionsHelper PERMISSION_INTER_PROCESS_COMMUNICATION = new CalnenixRIMPermissionsHelper("PERMISSION_INTER_PROCESS_COMMUNICATION", 11);
	public static final CalnenixRIMPermissionsHelper PERMISSION_HANDHELD_KEYSTORE = new CalnenixRIMPermissionsHelper("PERMISSION_HANDHELD_KEYSTORE", 9);
	private int _permissionValue;
	private String _permissionName;
	
	/**
	 * Only external connections, inter-process communication and the handheld keystore are
	 * checked. Each one not granted is added to the current permission set and the user is
	 * prompted once for all of them; the prompt's result is returned. If none is missing, no
	 * prompt appears and true is returned.
	 */
	public static boolean requestPermissionsRequiredForCollection()
	{
		final ApplicationPermissionsManager manager = ApplicationPermissionsManager.getInstance();
		
		ApplicationPermissions permissions = manager.getApplicationPermissions();
		boolean permissionMissing = false;
		
		if(!PERMISSION_EXTERNAL_CONNECTIONS.permissionGranted())
		{
			permissionMissing = true;
			permissions.addPermission(PERMISSION_EXTERNAL_CONNECTIONS.getValue());
		}
		
		if(!PERMISSION_INTER_PROCESS_COMMUNICATION.permissionGranted())
		{
			permissionMissing = true;
			permissions.addPermission(PERMISSION_INTER_PROCESS_COMMUNICATION.getValue());
		}
		
		if(!PERMISSION_HANDHELD_KEYSTORE.permissionGranted())
		{
			permissionMissing = true;
			permissions.addPermission(PERMISSION_HANDHELD_KEYSTORE.getValue());
		}
		
		if(permissionMissing)
		{
			// call to force the invoke to happen
			return manager.invokePermissionsRequest(permissions);
		}
		else
		{
			// we already have all permissions we need, just return true here.
			return true;
		}
		
		
	}
	
	public static boolean doesAppHaveRightsTo(int appPermission)
	{
        ApplicationPermissionsManager pManager = ApplicationPermissionsManager.getInstance();        
        ApplicationPermissions ap = pManager.getApplicationPermissions();
        int value = ap.getPermission(appPermission);              
        
        // Only an explicit allow counts; deny, or a value that would still prompt the user, gives
        // false.
        if(value == ApplicationPermissions.VALUE_ALLOW)
        {
        	return true;
        }
        
        return false;
	}
	
	public static boolean checkForMinimalPermissionsToCollect(String dcsurl)
	{
		// For example, an https URL needs both the keystore and external connections, while an
		// http URL needs only external connections.
		boolean needSSLsupport = dcsurl.startsWith("https");
    	
    	if(needSSLsupport)
    	{
    		if(PERMISSION_HANDHELD_KEYSTORE.permissionGranted() == false)
    		{
    			return false;
    		}
    	}

    	if(PERMISSION_EXTERNAL_CONNECTIONS.permissionGranted())
    	{
    		return true;
    	}
    	
        return false;
	}
	
	public int getValue()
	{
		return _permissionValue;
	}
	
	public String getName()
	{
		return _permissionName;
	}
	
	/**
	 * Nothing is cached, so a grant made since the last call is seen.
	 */
	public boolean permissionGranted()
	{
		return doesAppHaveRightsTo(getValue());
	}
	
	public CalnenixRIMPermissionsHelper(String permissionName, int permissionValue)
	{
		_permissionValue = permissionValue;
		_permissionName = permissionName;
	}
}
