/*
 * Holds process-wide SDK state, the Context and the SDK version string, in static fields set by
 * initialize. initialize first checks the Android version and the manifest permissions and throws
 * IllegalStateException if either fails. It then reads the version from the weme_sdk_version XML
 * resource, keeping the default when the resource is absent or unreadable. The getters read the
 * static fields without synchronization.
 */
package com.valdaria.weme.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.AndroidManifestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manager for SDK APIs
 */

public final class SdkManager {
    private static final String TAG = "SdkManager";
    private static final String OS_NAME = "android";
    private static final String DEFAULT_SDK_VERSION = "1.6.0";  // Default Version 1.6.0
    /**
     * Null until initialize; loadSdkVersionFile reads it, so it must be set before that step runs.
     */
    private static Context context;
    /**
     * Replaced only by a matching "wemeSDK" component in the version resource.
     */
    private static String sdkVersion = DEFAULT_SDK_VERSION;

    private SdkManager() {
    }

    /**
     * This method should be called first.
     */
    public static void initialize(final Context ctx) {
        // Assigned before the checks, so isInitialized returns true even if a check below throws.
        context = ctx;
        checkAndroidVersion();
        checkPermissions(ctx);
        loadSdkVersionFile();
        WmLog.i(TAG, "SDK Version: " + sdkVersion);
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static String getOSName() {
        return OS_NAME;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Check minimum android version
     */
    private static void checkAndroidVersion() {
        // FROYO is API level 8; any lower SDK_INT stops initialization.
        final int minVersion = Build.VERSION_CODES.FROYO; // Minimum version : Android 2.2
        WmLog.d(TAG, "checkAndroidVersion: " + minVersion);
        if (Build.VERSION.SDK_INT < minVersion) {
            throw new IllegalStateException("Minimum SDK version: " + minVersion);
        }
    }

    /**
     * Check required permissions in AndroidManifest.xml
     */
    private static void checkPermissions(Context context) {
        WmLog.d(TAG, "checkPermissions");
        // All four must be declared, or initialize fails with the whole list in the message.
        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.INTERNET");
        permissions.add("android.permission.ACCESS_WIFI_STATE");
        permissions.add("android.permission.CHANGE_WIFI_STATE");
        permissions.add("android.permission.ACCESS_NETWORK_STATE");

        boolean isValid = AndroidManifestUtil.checkPermissions(context, permissions);
        if (isValid) {
            return;
        }
        throw new IllegalStateException("Check Permission: " + permissions);
    }

    /**
     * Load xml file for getting sdk version
     */
    private static void loadSdkVersionFile() {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the app has no such XML resource, which keeps the default
        // version.
        final int resourceId = resources.getIdentifier("weme_sdk_version", "xml", context.getPackageName());
        if (resourceId == 0) {
            return;
        }

        XmlResourceParser parser = resources.getXml(resourceId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("component")) {
                    // Get attributes
                    final String name = parser.getAttributeValue(null, "name");
                    final String version = parser.getAttributeValue(null, "version");
                    WmLog.d(TAG, "Version name=" + name + ", version=" + version);

                    //	Set version information
                    if ("wemeSDK".equalsIgnoreCase(name)) {
                        sdkVersion = version;
                    }
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            WmLog.e(TAG, e.toString(), e);
        } catch (IOException e) {
            WmLog.e(TAG, e.toString(), e);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
        } finally {
            if (parser != null) parser.close();
        }
    }
}
