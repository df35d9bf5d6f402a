/*
 * Builds a readable name for the running phone from the Build constants.
 */
package com.evletor.wifiguard;

import android.os.Build;

/**
 * What Android says of the phone the app runs on.
 */
public class ThisDevice {
    /**
     * The manufacturer and model, with the manufacturer left out where the model already starts
     * with it.
     */
    public static String getDeviceName() {
        // The prefix check ignores case. Manufacturer "Acme" with model "acme One" gives "acme
        // One", and with model "One" it gives "Acme One".
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
