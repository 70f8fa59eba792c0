/*
 * Reports whether the device has a usable network. It queries the connectivity service again on
 * every isOk call and keeps no cached result. A network counts only if it is connected and not
 * roaming. If the service cannot be obtained, the check treats the device as connected.
 */
package com.calnenix.mobile.analytics.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnenix.mobile.analytics.ICalnenixMonitorChecker;
import com.calnenix.mobile.analytics.CalnenixDataCollector;

public final class CalnenixAndroidConnectivityCheck implements  ICalnenixMonitorChecker 
{

    private boolean _currentStatusOk ;    
    private final Context _context;
    private ConnectivityManager _connectivityManager= null;
    
    public CalnenixAndroidConnectivityCheck(Context context)
    {
       // This false value is replaced on the first isOk call, because isOk always calls
       // checkConnected before reading the flag.
       _currentStatusOk = false;  //assume false        
       _context =  context;

       try
       {
         // If fetching the service throws, the manager stays null, and checkConnected then reports
         // connected.
         _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
       }
       catch(Exception e)
       { //no connectivity service available
           _connectivityManager = null;
       }

    }
    
   
    private void checkConnected() 
    {
         boolean connected = false;

         if (_connectivityManager != null)
         {
         
           NetworkInfo[] netInfo = _connectivityManager.getAllNetworkInfo();
           if(netInfo != null && netInfo.length > 0)           
           { for(int i=0; i < netInfo.length; i++ ){
                CalnenixDataCollector.getLog().d("Network Type: "+netInfo[i].getTypeName() + ": Connected: "+netInfo[i].isConnected());
                // Results are ORed across every network, so one qualifying network is enough. For
                // example, connected Wi-Fi plus a roaming mobile link gives true through the
                // Wi-Fi. An empty or null array leaves the result false.
                connected = connected || (netInfo[i].isConnected() && !(netInfo[i].isRoaming()));
             }
           }
         }
         else  //didn't get the _connectivityManager, then treat as connected
             connected = true;
         
         _currentStatusOk = connected;
    }
  
    @Override
    public boolean isOk() {
        checkConnected();
        return _currentStatusOk;                        
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone the Connectivitycheck, You can not, hmm");
    }    
}
