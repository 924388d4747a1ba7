/*
 * Turns a broadcast into a status-bar notification whose body is the intent's "message" extra and
 * which opens AtlanStory when tapped.
 */
package com.lx.HeroesOfAtlan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	public static int LOCAL_ALRAM_NOTI_ID = 1001;
	public void onReceive(Context context, Intent intent) {
		LogUtil.LOG("onReceive");
		String msg = intent.getStringExtra("message");
		
		NotificationManager notificationManager  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, AtlanStory.class);
		// Request code 0 with no flags means repeated alarms share one PendingIntent that opens
		// AtlanStory with no extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
			
		String tickerText = "Braves";
		String contentTitle = "Braves";
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker(tickerText).setWhen(System.currentTimeMillis())
				.setContentTitle(contentTitle).setContentText(msg).setContentIntent(contentIntent).build();
		// Every alarm posts under this one ID, so a new alarm replaces a notification that is
		// still showing instead of adding another.
		notificationManager.notify(LOCAL_ALRAM_NOTI_ID, notification);
	}
}
