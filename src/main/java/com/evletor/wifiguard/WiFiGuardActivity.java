package com.evletor.wifiguard;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class WiFiGuardActivity extends AppCompatActivity {
}
