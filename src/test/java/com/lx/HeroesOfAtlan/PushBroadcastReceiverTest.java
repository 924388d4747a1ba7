/*
 * Sends a push broadcast to the app's package and checks the notification the game's receiver
 * posts under PushBroadcastReceiver.GCM_EVENT_NOTI_ID, reading its title and text from the
 * notification's extras.
 */
package com.lx.HeroesOfAtlan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A push delivered to the game shows as its notification under GCM_EVENT_NOTI_ID.
 */
@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

	@Test
	public void pushShowsAsTheGameNotification() {
		Context app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, which aims the RECEIVE broadcast at this app;
		// ticker, contentTitle and contentText are the message's fields as extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("ticker", "Raid").putExtra("contentTitle", "Raid boss").putExtra("contentText", "The dragon wakes at 8"));
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// notification is looked up.
		ShadowLooper.idleMainLooper();

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(PushBroadcastReceiver.GCM_EVENT_NOTI_ID);
		assertEquals("Raid boss", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The dragon wakes at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
