package com.valdaria.weme.util;

import android.os.Build;

/**
 * OS version.
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * @return the OS version, e.g. "4.4.2"
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the OS version up to its first ".", e.g. "4"
     */
    public static String getOSMajorVersion() {
        String version = getOSVersion();
        // A version with no ".", such as "10", is returned whole.
        int index = version.indexOf('.');
        return index < 0 ? version : version.substring(0, index);
    }
}
