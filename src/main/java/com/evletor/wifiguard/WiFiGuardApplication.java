/*
 * Sets up Realm with a default configuration once per process and keeps the application context in
 * a static field for code with no Context of its own.
 */
package com.evletor.wifiguard;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Main application class
 */

public class WiFiGuardApplication extends Application {
    private static Context appContext;

    static {
        // Runs when the class is loaded, before onCreate, so native methods such as
        // WakeOnLAN.sendWake can resolve.
        System.loadLibrary("native-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init Realm
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);

        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }
}
