/*
 * Opens ouis.db at schema version 1 through SQLiteAssetHelper, which provides it from the app's
 * assets, for OUILookup to read.
 */
package com.evletor.wifiguard;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class OuisDbHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "ouis.db";
    private static final int DATABASE_VERSION = 1;

    public OuisDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
