/*
 * Replacement of the fxlib utility library (not served by any registry): this device's id.
 */
package com.fxlib.util.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FADevice {

    /**
     * Made once and kept in the app's SharedPreferences, so every later call gives the same id.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fxlib_device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
