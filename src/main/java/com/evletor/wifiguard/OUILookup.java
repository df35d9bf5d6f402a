/*
 * Finds a vendor name for a MAC address by joining its first three colon-separated groups, e.g.
 * "aa:bb:cc:dd:ee:ff" gives "AABBCC", and matching that against the code column of the ouis table.
 * The pattern has no wildcards, so LIKE acts as an equality test. The first matching row's
 * company_name blob is decoded with the default charset; with no match, the result is null.
 */
package com.evletor.wifiguard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class OUILookup {
    /**
     * Opened once when the class is first used, and kept open for every later lookup.
     */
    private static OuisDbHelper dbHelper = new OuisDbHelper(WiFiGuardApplication.getAppContext());
    private static SQLiteDatabase database = dbHelper.getReadableDatabase();

    public static String lookupVendor(String macAddress) {
        String[] macBytes = macAddress.split(":");
        String mac = "";

        for (int i = 0; i < 3; i++) {
            mac += macBytes[i];
        }

        Cursor result = database.rawQuery(
                "select * from ouis where code like ?",
                new String[] {mac.toUpperCase()}
        );

        byte[] encodedCompanyName;
        String companyName = null;

        if (result.moveToFirst()) {
            encodedCompanyName = result.getBlob(result.getColumnIndexOrThrow("company_name"));
            companyName = new String(encodedCompanyName);
        }
        result.close();

        return companyName;
    }
}
