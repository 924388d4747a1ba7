/*
 * Stand-in for the Facebook SDK 3.x AppEventsLogger: the app activation event is only logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "fb_mobile_activate_app: " + context.getPackageName());
	}
}
