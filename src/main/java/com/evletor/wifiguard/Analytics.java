/*
 * Offers a static event-logging call whose body is empty, so calls have no effect.
 */
package com.evletor.wifiguard;

public class Analytics {
    public static void logEvent(String name){
    }
}
