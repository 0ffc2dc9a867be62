/*
 * Receives a broadcast and only writes a verbose log line. The intent's action and extras are
 * ignored.
 */
package com.sollaren.customappbuilder.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    public BootBroadcastReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("DeviceBoot", "BootBroadcastReceiver.onRecieve()");
    }
}
