package com.valdaria.weme.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;

import java.util.List;

/**
 * Utility class for Android Application
 */
public final class AppUtil {
	private static final String TAG = "AppUtil";
	private static final String SCHEME_DELIMITER = "://";
	
	private AppUtil() {
	}

	/**
	 * Checks the given scheme is installed in Application Manager
	 * 
	 * @param scheme
	 *            scheme of an Android application to inspect. (e.g.
	 *            "com.facebook.katana")
	 * @return returns <code>true</code> if the given scheme discovered in
	 *         application manager. Otherwise <code>false</code>
	 */
	public static boolean isInstalled(Context context, String scheme) {
		WmLog.d(TAG, "isInstalled: " + scheme);

		boolean isAvailable = false;
		if (context == null) {
			return isAvailable;
		}

		try {
			// A null or empty scheme is reported as not installed.
			if (TextUtils.isEmpty(scheme)) {
				return isAvailable;
			}
			String schemeWithDeli = scheme;
			if (scheme.contains(SCHEME_DELIMITER) == false) {
				schemeWithDeli = (new StringBuilder()).append(scheme)
						.append(SCHEME_DELIMITER).toString();
			}

			Uri uri = Uri.parse(schemeWithDeli);

			// Any activity able to view the scheme's URI counts as installed, so a generic handler
			// also matches.
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			PackageManager pkgManager = context.getPackageManager();
			List<ResolveInfo> list = pkgManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list == null) {
				WmLog.d(TAG, "isInstalled: " + schemeWithDeli + " returns false");
				return isAvailable;
			}

			isAvailable = (list.size() > 0);

			WmLog.d(TAG, "isInstalled: " + schemeWithDeli + " returns " + isAvailable);
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
		return isAvailable;
	}

	private static PackageInfo getPackageInfo(Context context, String scheme) {
		WmLog.d(TAG, "getPackageInfo: " + scheme);

		PackageInfo pInfo = null;

		if (context != null) {
			try {
				if (!TextUtils.isEmpty(scheme)) {
					String schemeWithDeli = scheme;
					if (scheme.contains(SCHEME_DELIMITER) == false) {
						schemeWithDeli = (new StringBuilder()).append(scheme)
								.append(SCHEME_DELIMITER).toString();
					}

					Uri uri = Uri.parse(schemeWithDeli);

					Intent intent = new Intent("android.intent.action.VIEW", uri);

					PackageManager pkgManager = context.getPackageManager();
					List<ResolveInfo> list = pkgManager.queryIntentActivities(
							intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list != null) {
						if (list.size() > 0) {
							// Takes the first matching activity's package; with several handlers
							// the choice depends on the resolver order.
							pInfo = pkgManager.getPackageInfo(list.get(0).activityInfo.packageName, 0);
						}
					}
				}
			} catch (Exception e) {
				WmLog.e(TAG, e.toString(), e);
			}
		}
		return pInfo;
	}

	/**
	 * Returns the version code of the Android application associated with the
	 * given scheme. The scheme-application
	 * association is discovered in application manager.
	 * 
	 * @param scheme
	 *            scheme of an Android application to inspect.
	 * @return returns version code of the target application. returns 0 if the
	 *         target application cannot be found.
	 */
	public static int getAppVersionCode(Context context, String scheme) {
		WmLog.d(TAG, "getAppVersionCode: " + scheme);

		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageInfo(context, scheme);
			if (pInfo != null) {
				// Stays 0 when no app handles the scheme or a lookup fails.
				versionCode = pInfo.versionCode;
				WmLog.d(TAG, "getAppVersionCode> " + versionCode);
			}
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
		return versionCode;
	}

	/**
	 * Returns the version name of the Android application associated with the
	 * given scheme. The scheme-application
	 * association is discovered in application manager.
	 * 
	 * @param scheme
	 *            scheme of an Android application to inspect.
	 * @return returns version name of the target application. returns an
	 *         empty string if the target application could not be found.
	 */
	public static String getAppVersionName(Context context, String scheme) {
		WmLog.d(TAG, "getAppVersionName: " + scheme);

		String versionName = "";
		try {
			PackageInfo pInfo = getPackageInfo(context, scheme);
			if (pInfo != null) {
				if (pInfo.versionName != null) {
					versionName = pInfo.versionName;
				} else {
					versionName = "";
				}
				WmLog.d(TAG, "getAppVersionName> " + versionName);
			}
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}

		return versionName;
	}

	/**
	 * Starts an installed Android application which has a specific scheme.
	 * 
	 * @param scheme
	 *            scheme of an Android application to start.
	 * @return returns <code>true</code> if the application with the given scheme
	 *         successfully started. <code>false</code> if the activity cannot be
	 *         found.
	 */
	public static boolean launchApp(Context context, String scheme) {
		WmLog.d(TAG, "launchApp: " + scheme);

		boolean isSuccessful = false;
		try {
			boolean isAvailable = isInstalled(context, scheme);
			if (isAvailable) {
				String schemeWithDeli = scheme;
				// Same delimiter rule as isInstalled so the launched URI is the one just checked.
				if (scheme.contains(SCHEME_DELIMITER) == false) {
					schemeWithDeli = (new StringBuilder()).append(scheme)
							.append(SCHEME_DELIMITER).toString();
				}

				Uri uri = Uri.parse(schemeWithDeli);
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Needed because the context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

				isSuccessful = true;
			}
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
		return isSuccessful;
	}

	/**
	 * Opens the given webUrl in a web browser.
	 * @param context
	 * @param webUrl  webUrl to open.
	 */
	public static void launchViewer(Context context, String webUrl) {
		WmLog.d(TAG, "launchViewer: " + webUrl);

		// A null or unparseable URL or no matching browser is only logged.
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(myIntent);
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Kills Process of this Application. This method can be used when app
	 * process needs to be restarted.
	 */
	public static void killAppProcess() {
		WmLog.d(TAG, "killAppProcess()");
		// Ends this process immediately; no lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static boolean isAppForeground(Context context) {
		boolean isForeground = false;
		try {
			final ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			String activityName = topActivity.getPackageName();
			WmLog.d(TAG, "isAppForeground: " + activityName);

			// Compares package names, so any activity of this package on top counts.
			if (context.getPackageName().equalsIgnoreCase(activityName)) {
				isForeground = true;
			}
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
		return isForeground;
	}

}
