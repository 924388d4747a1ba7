/*
 * Puts device details into web view cookies for the auth server's cookie domain, so that pages on
 * that domain receive them. These are the phone number, the device's email-like account names and,
 * when the configured domain is weme, a verification code taken from incoming SMS. start clears
 * old values and writes new ones; stop clears them and unregisters the SMS receiver. Both reset
 * the cookies through initCookie. Every write goes through setCookie, which does nothing when no
 * cookie domain is configured. smsReceiver is static state shared between start and stop.
 */
package com.valdaria.weme.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.util.AndroidManifestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class WemeSignupInfoManager {
	private static final String TAG = "WemeSignupInfoManager";
	
	private static final String PHONE_NUMBER_KEY = "phoneNumber";
	private static final String EMAIL_LIST_SIZE_KEY = "emailListSize";
	private static final String EMAIL_PREFIX_KEY = "emailList";
	private static final String VERIFICATION_CODE_KEY = "verificationCode";
	
	/**
	 * Set by start and read by stop. It stays null when the domain check or the RECEIVE_SMS
	 * permission check fails, and stop then skips unregistering.
	 */
	private static BroadcastReceiver smsReceiver = null;
	
	/**
	 * Each step is best-effort: any exception is logged and swallowed, so the later steps are
	 * skipped but the caller is not interrupted.
	 */
	public static void start(Context context) {
		try {
			Log.d(TAG, "[start] IN");
			
			// Clearing first drops values left by an earlier run before the new ones are written.
			initCookie(context);
			
			Log.d(TAG, "[start] Get phone number");
			String phoneNumber = DeviceInfoUtil.getPhoneNumber(context);
			setPhoneNumberCookie(phoneNumber);
			
			Log.d(TAG, "[start] Get email list");
			String[] emailList = DeviceInfoUtil.getEmails(context);
			setEmailListCookie(emailList);
			
			if (WmCore.getInstance().getConfiguration().getDomain().equalsIgnoreCase("weme")) {	// Weme에서만 동작.
				if (AndroidManifestUtil.checkPermission(context, android.Manifest.permission.RECEIVE_SMS)) {
					Log.d(TAG, "[start] Register SMS Receiver");
					smsReceiver = new SMSReceiver();
					IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
					// Requiring BROADCAST_SMS limits delivery to senders that hold that
					// permission.
					context.registerReceiver(smsReceiver, filter, android.Manifest.permission.BROADCAST_SMS, null);
				} else {
					WmLog.e(TAG, "Not Granted Permission: " + android.Manifest.permission.RECEIVE_SMS);			
				}					
			}
			
			Log.d(TAG, "[start] OUT");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public static void stop(Context context) {
		try {
			Log.d(TAG, "[stop] IN");
			
			// stop reuses initCookie to blank every key that start may have set.
			initCookie(context);
			
			Log.d(TAG, "[stop] Unregister SMS receiver");
			if (smsReceiver != null) {
				context.unregisterReceiver(smsReceiver);
			}
			
			Log.d(TAG, "[stop] OUT");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private static void setPhoneNumberCookie(String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			setCookie(PHONE_NUMBER_KEY + "=" + phoneNumber);
		}
	}
	
	private static void setEmailListCookie(String[] emailList) {
		if (emailList != null && emailList.length > 0) {
			// The numbered keys are 1-based: two emails a and b give emailListSize=2, emailList1=a
			// and emailList2=b.
			setCookie(EMAIL_LIST_SIZE_KEY + "=" + emailList.length);	// emailList 크기 지정
			for (int i = 1; i <= emailList.length; i++) {
				setCookie(EMAIL_PREFIX_KEY + i + "=" + emailList[i - 1]);
			}
		}
	}
	
	private static void setVerificationCodeCookie(String verificationCode) {
		Log.d(TAG, "setVerificationCode: " + verificationCode);
		if (!TextUtils.isEmpty(verificationCode)) {
			setCookie(VERIFICATION_CODE_KEY + "=" + verificationCode);
		}
	}
	
	/**
	 * CookieSyncManager.createInstance must run before setCookie calls
	 * CookieSyncManager.getInstance, which is why both start and stop begin here.
	 */
	private static void initCookie(Context context) {
		Log.d(TAG, "initCookie");
		CookieSyncManager.createInstance(context);
		
		// The numbered emailList keys are cleared for the accounts the device has.
		removeCookie(PHONE_NUMBER_KEY);			// phoneNumber 제거
		removeCookie(EMAIL_LIST_SIZE_KEY);		// emailListSize 제거
		removeCookie(VERIFICATION_CODE_KEY);	// verificationCode 제거
		String[] emailList = DeviceInfoUtil.getEmails(context);
		for (int i = 1; i <= emailList.length; i++) {
			removeCookie(EMAIL_PREFIX_KEY + i);
		}
	}
	
	/**
	 * value is a single name=value pair set for the cookie domain, and sync is requested after
	 * each write.
	 */
	private static void setCookie(String value) {
		Log.d(TAG, "setCookie: " + value);
		
		String cookieDomain = WemeAuthService.getWemeCookieDomain();
		if (!TextUtils.isEmpty(cookieDomain)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setCookie(cookieDomain, value);
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * A key is removed by writing it with an empty value, such as phoneNumber=, rather than by
	 * deleting the cookie.
	 */
	private static void removeCookie(String key) {
		Log.d(TAG, "removeCookie: " + key);
		String value = key + "=";
		setCookie(value);
	}
	
	private static class DeviceInfoUtil {
		private static final String TAG = "DeviceInfoUtil";
		
		/**
		 * Returns an empty string, never null, when the permission is missing or no number is
		 * reported. Every "+82" is replaced with "0", so +82212345678 becomes 0212345678.
		 */
		public static String getPhoneNumber(Context context) {
			String phoneNumber = "";
			
			if (AndroidManifestUtil.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = telephonyManager.getLine1Number();
				if (phoneNumber == null) {
					phoneNumber = "";
				}
				phoneNumber = phoneNumber.replace("+82", "0");
				Log.d(TAG, "getPhoneNumber: " + phoneNumber);
			} else {
				WmLog.e(TAG, "Not Granted Permission: " + android.Manifest.permission.READ_PHONE_STATE);
			}
			
			return phoneNumber;
		}
		
		/**
		 * Returns an empty array, never null, so callers can loop over it directly. Only account
		 * names that match the email pattern are kept. A name listed under several account types
		 * appears once, in first-seen order.
		 */
		public static String[] getEmails(Context context) {
			String[] emails = new String[0];
			
			if (AndroidManifestUtil.checkPermission(context, android.Manifest.permission.GET_ACCOUNTS)) {
				List<String> emailList = new ArrayList<String>();
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				
				AccountManager accountManager = AccountManager.get(context);
				Account[] accounts = accountManager.getAccounts();
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						Log.d(TAG, "email name: " + account.name + ", type: " + account.type);
						if (!emailList.contains(account.name)) {
							emailList.add(account.name);
						}
					}
				}
				
				emails = new String[emailList.size()];
				emailList.toArray(emails);
			} else {
				WmLog.e(TAG, "Not Granted Permission: " + android.Manifest.permission.GET_ACCOUNTS);
			}
			
			return emails;
		}
	}
	
	public static class SMSReceiver extends BroadcastReceiver {
		private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (SMS_RECEIVED_ACTION.equals(action)) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						Object[] pdusObj = (Object[]) bundle.get("pdus");
						if (pdusObj != null) {
							SmsMessage[] messages = new SmsMessage[pdusObj.length];
							// Each pdu is parsed and checked on its own, so both marker strings
							// must appear in the same part.
							for (int i = 0; i < pdusObj.length; i++) {
								messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
								String msgText = messages[i].getMessageBody();
								if (msgText.contains("[위미]") && msgText.contains("인증번호")) {	// Check the message has verification code
									// Keep only the digits of the message
									String verificationCode = msgText.replaceAll("\\D", "");
									setVerificationCodeCookie(verificationCode);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and dropped, so a malformed broadcast leaves the cookies
				// unchanged.
				Log.e(TAG, e.toString());
			}
		}
	}
}
