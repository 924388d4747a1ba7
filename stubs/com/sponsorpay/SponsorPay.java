/*
 * Stand-in for the SponsorPay (Fyber) ad SDK's start call (an ad service that can't be reached
 * here): checks its arguments as the SDK does and opens the session with the currency server
 * stand-in, SPCurrencyServer.
 */
package com.sponsorpay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sponsorpay.publisher.currency.SPCurrencyServer;

import java.util.UUID;

public class SponsorPay {
	private static final String PREFERENCE_NAME = "SponsorPay";

	/**
	 * Without a user id the SDK uses one of its own for this install.
	 */
	public static void start(String appId, String userId, String securityToken, Activity activity) {
		if (TextUtils.isEmpty(appId)) {
			throw new IllegalArgumentException("An app id is needed to start");
		}
		if (activity == null) {
			throw new IllegalArgumentException("Activity cannot be null");
		}
		if (userId == null) {
			SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
			userId = prefs.getString("user_id", null);
			if (userId == null) {
				userId = UUID.randomUUID().toString();
				prefs.edit().putString("user_id", userId).commit();
			}
		}
		SPCurrencyServer.startSession(appId, userId);
	}
}
