/*
 * Tracks whether the battery is in an acceptable state by listening for battery broadcast intents
 * and keeping a single ok flag. onReceive recomputes the flag from the intent's level, scale,
 * health and status. isOk reads the flag under the same lock that onReceive writes it under. The
 * flag starts as true, so isOk reports ok until the first broadcast arrives.
 */
package com.calnenix.mobile.analytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.calnenix.mobile.analytics.ICalnenixMonitorChecker;
import com.calnenix.mobile.analytics.CalnenixDataCollector;

public final class CalnenixAndroidBatteryCheck extends BroadcastReceiver implements ICalnenixMonitorChecker 
{

    private final int _minThreshold;
    private boolean _currentStatusOk ;    
    private final Object _statusUpdateLock = new Object();
    
    public CalnenixAndroidBatteryCheck(Context context, int minThreshold)
    {
       _currentStatusOk = true;
       _minThreshold = minThreshold;        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized(_statusUpdateLock) {
            CalnenixDataCollector.getLog().d("Received battery event");            
            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            int percent = -1;
            if (rawlevel >= 0 && scale > 0) {
                // Level is scaled to a percentage with integer division, e.g. level 45 on scale 50
                // gives 90. A missing level or a zero scale leaves percent at -1.
                percent = rawlevel*100/scale;
            }
            // A bad health value sets the flag false and returns early, so the status checks below
            // are skipped. A missing health extra (-1) matches none of these cases.
            switch(health) {            
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                case BatteryManager.BATTERY_HEALTH_DEAD:
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:            
                    _currentStatusOk = false;
                    return;                       
            }
          switch(status) {            
          case BatteryManager.BATTERY_STATUS_CHARGING:
          case BatteryManager.BATTERY_STATUS_DISCHARGING:
          case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
              // The comparison is strict, so with a threshold of 20 a reading of exactly 20
              // percent is not ok. A percent of -1 also fails unless the threshold is below -1.
              if (percent > this._minThreshold) {
                  _currentStatusOk = true;
              } else 
              { _currentStatusOk = false;
              }
              break;
          case BatteryManager.BATTERY_STATUS_FULL:
              _currentStatusOk = true;
              break;
          // Any other status, including a missing status extra (-1), counts as not ok.
          default:
              _currentStatusOk = false;
              break;
              
          }
        }
        return;
    }
  
    @Override
    public boolean isOk() {
        synchronized(_statusUpdateLock) {            
                return _currentStatusOk;                        
        }                    
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so instances cannot be copied through clone.
        throw new CloneNotSupportedException("Clone the BatteryCheck, You can not, hmm");
    }
}
