package com.lx.HeroesOfAtlan;

import android.content.Context;

import com.valdaria.weme.push.WmPushBroadcastReceiver;
import com.valdaria.weme.push.WmPushMessage;

/**
 * Push receiver whose message handler does nothing, so incoming pushes show no notification from
 * here.
 */
public class PushBroadcastReceiver extends WmPushBroadcastReceiver {
	public static int GCM_EVENT_NOTI_ID = 5;
	
	@Override
	protected void handlePushMessage(Context context, WmPushMessage pushNotification) {
	}
}
