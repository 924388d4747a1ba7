package com.valdaria.weme.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import com.valdaria.weme.WmLog;

import java.util.ArrayList;
import java.util.List;

public class AndroidManifestUtil {
	private static final String TAG = "AndroidManifestUtil";

	/**
	 * Check permission
	 * @param context   app context
	 * @param permission       permission to check
	 * @return boolean
	 */
	public static boolean checkPermission(Context context, String permission) {

		WmLog.d(TAG, "checkPermission: " + permission);

		List<String> permissionList = new ArrayList<String>();
		permissionList.add(permission);
		return checkPermissions(context, permissionList);
	}

	/**
	 * Check permissions
	 * @param context   app context
	 * @param permissionList       permissions list to check
	 * @return boolean
	 */
	public static boolean checkPermissions(Context context, List<String> permissionList) {

		WmLog.d(TAG, "Check permissions: " + permissionList);


		// Stops at the first permission that is unknown or not granted; an empty list returns
		// true.
		PackageManager pm = context.getPackageManager();
		for (String permission : permissionList) {
			try {
				WmLog.d(TAG, "Check permission: " + permission);
				// Throws for a permission name the system does not define, which counts as
				// failure.
				PermissionInfo pm_info =  pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
				WmLog.d(TAG, "Check permission : " + permission + " protection level : " + pm_info.protectionLevel);
				int result = pm.checkPermission(permission, context.getPackageName());
				if (result != PackageManager.PERMISSION_GRANTED) {
					WmLog.e(TAG, "Not granted permission : " +permission);
				    return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				WmLog.e(TAG, "Not found permission : " +permission);
				return false;
			}
		}

		return true;
	}


	/**
	 * Check if Activity exists in Manifest
	 * @param context  app context
	 * @param activity activity to check
	 * @return boolean
	 */
	public static boolean checkActivity(Context context, String activity) {

		WmLog.d(TAG, "checkActivity: " + activity);

		List<String> activityList = new ArrayList<String>();
		activityList.add(activity);
		return checkActivities(context, activityList);
	}

	/**
	 * Check if Activities exist in Manifest
	 * @param context      app context
	 * @param activityList ArrayList of activities to check
	 * @return boolean
	 */
	public static boolean checkActivities(Context context, List<String> activityList) {

		WmLog.d(TAG, "Check activities: " + activityList);

		PackageManager pm = context.getPackageManager();
		for (String activity : activityList) {
			WmLog.d(TAG, "Check activity : " + activity);
			try {
				// Resolves the class name against this package, so a class declared only in
				// another package is reported missing.
				ComponentName cn = new ComponentName(context, activity);
				pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				WmLog.e(TAG, "Not found Activity : " + activity);
				return false;
			}
		}

		return true;
	}

	/**
	 * Check if Service exists in Manifest
	 * @param context app context
	 * @param service service to check
	 * @return boolean
	 */
	public static boolean checkService(Context context, String service) {

		WmLog.d(TAG, "checkService: " + service);

		List<String> serviceList = new ArrayList<String>();
		serviceList.add(service);
		return checkServices(context, serviceList);
	}

	/**
	 * Check if Services exist in Manifest
	 * @param context app context
	 * @param serviceList ArrayList of services to check
	 * @return boolean
	 */
	public static boolean checkServices(Context context, List<String> serviceList) {

		WmLog.d(TAG, "Check services: " + serviceList);


		PackageManager pm = context.getPackageManager();
		for (String service : serviceList) {
			WmLog.d(TAG, "Check Service : " + service);

			try {
				ComponentName serviceName = new ComponentName(context, service);
				pm.getServiceInfo(serviceName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				WmLog.e(TAG, "Not found service : " + service);
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if Receiver exists in Manifest
	 * @param context app context
	 * @param receiver receiver to check
	 * @return boolean
	 */
	public static boolean checkBroadcastReceiver(Context context, String receiver) {

		WmLog.d(TAG, "checkBroadcastReceiver: " + receiver);

		List<String> broadcastReceiverList = new ArrayList<String>();
		broadcastReceiverList.add(receiver);
		return checkBroadcastReceivers(context, broadcastReceiverList);
	}

	/**
	 * Check if Receivers exist in Manifest
	 * @param context app context
	 * @param receiverList list of receivers to check
	 * @return boolean
	 */
	public static boolean checkBroadcastReceivers(Context context, List<String> receiverList) {

		WmLog.d(TAG, "Check receivers: " + receiverList);

		PackageManager pm = context.getPackageManager();
		for (String receiver : receiverList) {
			WmLog.d(TAG, "Check Receiver : " + receiver);

			try {
				ComponentName receiverName = new ComponentName(context, receiver);
				pm.getReceiverInfo(receiverName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				WmLog.e(TAG, "Not found Receiver : " + receiver);
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if intent works
	 * e.g. public static final String GCM_BROADCAST_INTENT = "com.google.android.c2dm.intent.RECEIVE"
	 * @param context
	 * @param intent
	 */
	public static boolean checkBroadcastReceiverIntent(Context context, Intent intent) {
		WmLog.d(TAG, "Check receivers: " + intent);

		PackageManager pm = context.getPackageManager();
		// True when at least one receiver, in any package, matches the intent.
		List< ResolveInfo > resolveInfoList = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

		return resolveInfoList != null && resolveInfoList.size() != 0;
	}
}
