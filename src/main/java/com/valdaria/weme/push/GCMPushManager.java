/*
 * Registers the app with Google Cloud Messaging, unregisters it, and keeps the registration ID in
 * private shared preferences. register first checks that the manifest grants the push permissions
 * and declares a matching receiver, then reuses the stored ID or asks GCM for a new one and saves
 * it. A stored ID is reused only while the app version code matches and its seven-day expiry time
 * has not passed. The nested RegistrationIdManager owns the stored ID, version and expiry, and the
 * public methods reach it only through its getter and setter.
 */
package com.valdaria.weme.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdaria.weme.WmLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GCMPushManager {
	
    private static final String TAG = "GCMPushManager";
	
	private GCMPushManager() {}

	/**
	 * Returns the registration ID for the app, or an empty string when the manifest check fails or
	 * when there is no usable stored ID and the GCM call throws IOException. This is a blocking
	 * network call when no valid ID is stored, so it is best not run on the main thread.
	 */
	public static String register(Context context, String senderId) {
		WmLog.i(TAG, "register: " + senderId);
		
		String[] senderIds = { senderId };
		
		try {
			// Any exception from the check is caught here: an undefined permission
			// (NameNotFoundException), or a missing grant or receiver (IllegalStateException).
			checkManifest(context);
		} catch (Exception ex) {
			WmLog.e(TAG, "Push Configuration Failed", ex);
			return "";
		}
		
	    String regId = RegistrationIdManager.getRegistrationId(context);
	    // The stored ID counts as empty when it is absent, was stored for another version code, or
	    // is past its expiry, so each of these cases leads to a new registration.
	    if (TextUtils.isEmpty(regId)) {
	    	try {
				regId = GoogleCloudMessaging.getInstance(context).register(senderIds);

				// Saving the ID also stamps the current version code and a new expiry, so later
				// calls skip the network until one of these changes.
				RegistrationIdManager.setRegistrationId(context, regId);					
			} catch (IOException ex) {
				// On failure regId keeps the empty value read above, and nothing is written to
				// preferences.
				WmLog.d(TAG, "GoogleCloudMessaging.register is failed", ex);
			}
	    }
	    else {
	    	WmLog.v(TAG, "Already registered: " + regId);
	    }
	    
	    return regId;
	}
	
	public static void unregister(Context context) {
		WmLog.i(TAG, "unregister");
		
		try {
			GoogleCloudMessaging.getInstance(context).unregister();
			
			// Storing an empty ID resets the saved version and expiry, but getRegistrationId still
			// returns empty because it checks the length first.
			RegistrationIdManager.setRegistrationId(context, "");
		} catch (IOException ex) {
			WmLog.e(TAG, "GoogleCloudMessaging.unregister is failed", ex);
		}
	}
	
	public static String getRegistrationId(Context context) {
		String registrationId = RegistrationIdManager.getRegistrationId(context);
		WmLog.d(TAG, "getRegistrationId: " + registrationId);
		
		return registrationId;
	}
	
	/**
	 * Checks each permission in turn and stops at the first one that fails, then checks that some
	 * broadcast receiver handles the GCM RECEIVE action for this package.
	 */
	private static void checkManifest(Context context) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		
		List<String> permissionCheckList = new ArrayList<String>();
		
		permissionCheckList.add("android.permission.INTERNET");
		permissionCheckList.add("android.permission.GET_ACCOUNTS");
		permissionCheckList.add("android.permission.WAKE_LOCK");
		permissionCheckList.add("android.permission.USE_CREDENTIALS");
		permissionCheckList.add("android.permission.VIBRATE");
		permissionCheckList.add("android.permission.GET_TASKS");
		permissionCheckList.add(context.getPackageName() + ".permission.C2D_MESSAGE");
		permissionCheckList.add("com.google.android.c2dm.permission.RECEIVE");
		
        for (String permission : permissionCheckList) {
        	WmLog.d(TAG, "Check permission: " + permission);

        	// getPermissionInfo throws NameNotFoundException when the permission is not defined on
        	// the device, which ends the check before the grant test.
        	PermissionInfo pmInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            
        	WmLog.d(TAG, "Check permission : " + permission + " protection level : " + pmInfo.protectionLevel);
        	
            if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("Not granted permission : " + permission);
            }
        }
        
        Intent pushReceiverIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The category is the package name, so only a receiver declared with that category matches
        // the query below.
        pushReceiverIntent.addCategory(context.getPackageName());
        
        WmLog.d(TAG, "Check Receiver : " + pushReceiverIntent);
        
        List<ResolveInfo> matches = packageManager.queryBroadcastReceivers(pushReceiverIntent, 0);
        if (matches.isEmpty())
            throw new IllegalStateException("Not found Receiver : " + pushReceiverIntent);
        
		WmLog.d(TAG, "Push BroadcastReceiver: " + matches.get(0).activityInfo.toString());
	}

	/**
	 * Keeps the registration ID, the app version code it was saved under, and its expiry time in
	 * the "gcm_push" preferences file.
	 */
	private static class RegistrationIdManager {
		
        private static final String PREFERENCE_KEY = "gcm_push";
        
        private static final String PROPERTY_APP_VERSION = "appVersion";
        private static final String PROPERTY_REG_ID = "registration_id";
        private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
        
        /**
         * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in an int before it is widened
         * to long.
         */
        public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
				
		private static String getRegistrationId(Context context) {
			WmLog.d(TAG, "getRegistrationId");
			SharedPreferences prefs = getGCMPreferences(context);
			String registrationId = prefs.getString(PROPERTY_REG_ID, ""); 
			if (registrationId.length() == 0) {
				WmLog.v(TAG, "Registration not found.");
				return "";
			}
	
			// A missing version defaults to Integer.MIN_VALUE, which cannot equal a real version
			// code or the -1 failure value, so such an entry is treated as stale.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersionCode(context);
			if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
				WmLog.v(TAG, "App version changed or registration expired.");
				return "";
			}
			
			WmLog.d(TAG, "getRegistrationId: " + registrationId);
			
			return registrationId;
		}
		
		private static void setRegistrationId(Context context, String regId) {
			WmLog.i(TAG, "setRegistrationId: " + regId);

			int appVersion = getAppVersionCode(context);
			// The expiry is the save time plus seven days; for example, a save at time T ms gives
			// T + 604,800,000.
			long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
			
			WmLog.v(TAG, "Saving regId on app version " + appVersion);
			
			WmLog.v(TAG, "Saving registration expiry time to " + expirationTime);
			
			SharedPreferences prefs = getGCMPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME,	expirationTime);
			editor.commit();
		}
		
		private static boolean isRegistrationExpired(Context context) {
			// checks if the information is not stale
			SharedPreferences prefs = getGCMPreferences(context);
			// A missing expiry defaults to -1, so any current time exceeds it and the entry counts
			// as expired.
			long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
			return System.currentTimeMillis() > expirationTime;
		}
		
		private static SharedPreferences getGCMPreferences(Context context) {
	        return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
	    }
		
		private static int getAppVersionCode(Context context) {
			int versionCode;
			
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {
				WmLog.e(TAG, context.getPackageName(), ex);
				// -1 is the fallback; an ID saved under -1 stays valid only while the lookup keeps
				// failing.
				versionCode = -1;
			}
			return versionCode;
		}
		
	}
	
}
