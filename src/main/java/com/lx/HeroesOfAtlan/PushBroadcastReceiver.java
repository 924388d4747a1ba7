package com.lx.HeroesOfAtlan;

import android.content.Context;

import com.valdaria.weme.push.WmPushBroadcastReceiver;
import com.valdaria.weme.push.WmPushMessage;

/**
 * Push receiver: each push shows as the game's notification under GCM_EVENT_NOTI_ID, built by the
 * SDK's receiver from the push message.
 */
public class PushBroadcastReceiver extends WmPushBroadcastReceiver {
	public static int GCM_EVENT_NOTI_ID = 5;
	
	@Override
	protected void handlePushMessage(Context context, WmPushMessage pushNotification) {
		pushNotification.getPushBundle().putString("requester", String.valueOf(GCM_EVENT_NOTI_ID));
		setPushNotification(context, pushNotification);
	}
}
