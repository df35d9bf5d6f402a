/*
 * Sends a Wake-on-LAN request to each device in a map from IP address to MAC address, through
 * sendWake, a native method provided by the library loaded in WiFiGuardApplication.
 */
package com.evletor.wifiguard;

import android.util.Log;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wakes up device using WakeOnLAN protocol.
 */

public class WakeOnLAN {
    // ipAddress -> macAddress
    public static void sendWakeToAll(ConcurrentHashMap<String, String> devices) {
        Log.v("WakeOnLAN", "sendWakeToNetwork call:");

        // A ConcurrentHashMap may change during this loop without throwing, so get can return null
        // for an entry removed meanwhile.
        for (String ipAddress : ((AbstractMap<String, String>) devices).keySet()) {
            Log.v("WakeOnLAN", "Send wake to " + ipAddress + " with mac " + devices.get(ipAddress));
            sendWake(devices.get(ipAddress), ipAddress);
        }
    }

    public native static void sendWake(String macAddress, String ipAddress);
}
