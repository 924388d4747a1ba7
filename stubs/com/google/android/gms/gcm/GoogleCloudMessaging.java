/*
 * Stand-in for Google Play services' GoogleCloudMessaging, a push service that can't be reached
 * here. It issues a registration id for the app and sender list, keeps it until unregister, and
 * reports the message type of a push intent as the real service does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCE_NAME = "com.google.android.gms.gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The same sender list gets the same id until unregister; an empty list or sender id is
	 * refused.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		for (String senderId : senderIds) {
			if (TextUtils.isEmpty(senderId)) {
				throw new IOException("INVALID_SENDER");
			}
		}

		String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(key, null);
		if (registrationId == null) {
			// Unlike Google Play services, the id is a random UUID made here with no server call,
			// and a call on the main thread is not refused with MAIN_THREAD.
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}

	public void unregister() throws IOException {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * "gcm" for a data message, the message_type extra for other push intents, null for an intent
	 * that is not a push.
	 */
	public String getMessageType(Intent intent) {
		if (!RECEIVE_ACTION.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : "gcm";
	}
}
