package com.evletor.wifiguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the scanning service, if it is enabled, when a broadcast is received.
 */

public class WiFiGuardBroadcastReceiver extends BroadcastReceiver {
    public WiFiGuardBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadcastReceiver", "onReceive + " + intent);
        // startIfEnabled does nothing when scanning is disabled or already running, so repeated
        // broadcasts do not start a second service.
        ScannerService.startIfEnabled(context);
    }
}
