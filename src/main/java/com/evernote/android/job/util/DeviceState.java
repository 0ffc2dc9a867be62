/*
 * Reads current device conditions from Android system services: battery charge and charging
 * source, active network type, and screen or idle state. Each method is a static, independent
 * query with no shared state.
 */
package com.evernote.android.job.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.evernote.android.job.JobRequest;

/**
 * Gives access to state that the device is currently in.
 */
public final class DeviceState {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static BatteryStatus getBatteryStatus(Context context) {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return BatteryStatus.UNKNOWN;
        }

        // battery level as a fraction of the scale
        float batteryPct = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Zero, the default when the extra is absent, means unplugged and so not charging.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Wireless charging is only counted from API 17 on, where that constant exists.
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        // The level is the fraction level/scale, e.g. 45 of 100 gives 0.45.
        return new BatteryStatus(isCharging, batteryPct);
    }

    public static boolean isAppIdle() {
        return false;
    }

    public static JobRequest.NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one neither connected nor connecting, yields ANY.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return JobRequest.NetworkType.ANY;
        } else if (!a.b.e.c.a_2.a(cm)) {
            return JobRequest.NetworkType.UNMETERED;

        } else if (networkInfo.isRoaming()) {
            return JobRequest.NetworkType.CONNECTED;

        } else {
            return JobRequest.NetworkType.NOT_ROAMING;
        }
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // API 23+ also counts device idle mode as off; API 20+ uses isInteractive; older releases
        // fall back to isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? pm.isDeviceIdleMode() || !pm.isInteractive()

                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? !pm.isInteractive()

                : !pm.isScreenOn();
    }
}
