/*
 * Wraps SharedPreferences in static calls: each call looks up the named file with MODE_PRIVATE and
 * reads or writes one value. Writers use commit, which stores synchronously, so each setter
 * returns only after the write has finished; commit's boolean result is dropped.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in {@link SharedPreferences}; each preference name is one
 * private (MODE_PRIVATE) file of the app.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    private static SharedPreferences getPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String prefName, String key) {
        // A missing key comes back as null.
        return getString(context, prefName, key, null);
    }

    public static String getString(Context context, String prefName, String key, String defValue) {
        return getPreferences(context, prefName).getString(key, defValue);
    }

    public static void setString(Context context, String prefName, String key, String value) {
        // Putting a null value is the same as removing the key, so a later getString returns the
        // default.
        getPreferences(context, prefName).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String prefName, String key) {
        // A missing key reads as false.
        return getBoolean(context, prefName, key, false);
    }

    public static boolean getBoolean(Context context, String prefName, String key, boolean defValue) {
        return getPreferences(context, prefName).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String prefName, String key, boolean value) {
        getPreferences(context, prefName).edit().putBoolean(key, value).commit();
    }

    /**
     * Clears every value of the preference file.
     */
    public static void remove(Context context, String prefName) {
        // Empties every value but leaves the preference file itself in place.
        getPreferences(context, prefName).edit().clear().commit();
    }

    public static void removeKey(Context context, String prefName, String key) {
        // Removing a key that is absent changes nothing.
        getPreferences(context, prefName).edit().remove(key).commit();
    }
}
