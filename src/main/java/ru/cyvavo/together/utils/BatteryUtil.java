/*
 * Reads the last battery broadcast once and logs whether the device is charging, the power source,
 * and the charge fraction; it changes no state and returns nothing.
 */
package ru.cyvavo.together.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

public class BatteryUtil {

    private final static String TAG = "BatteryUtil";
    public static void checkBattery(){
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only returns the current sticky battery intent; no receiver is
        // left registered, so nothing needs to be unregistered.
        Intent batteryStatus = TogetherApplication.getInstance().registerReceiver(null, ifilter);

        if(batteryStatus == null)
            return;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The result is a fraction, not a percentage: level 45 with scale 100 gives 0.45. When
        // both extras are missing, -1/-1 gives 1.0.
        float batteryPct = level / (float)scale;

        // Any plug type other than USB or AC, including being unplugged, is logged as "unknown".
        TLog.d(TAG, "Charging", isCharging,"via",usbCharge ? "usb" : acCharge ? "ac" : "unknown");
        TLog.d(TAG, "Level", level, "Scale",  scale, "Percent",batteryPct);
    }
}
