/*
 * Hands push intents to a WmPushBroadcastReceiver registered for the RECEIVE action and checks the
 * notification it posts, which is found under the id parsed from the requester extra. Every push
 * carries the same title, text and ticker. Each test adds fields for its case: plain text, the
 * game in front, two pushes in a row, big text, and big images that PlatformServer serves or
 * lacks.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lx.HeroesOfAtlan.Await;
import com.valdaria.weme.push.WmPushBroadcastReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A push as the push service delivers it: the RECEIVE action with the message's fields as extras. */
	private Notification receive(String requester, String... fields) {
		// Every push starts with these three extras; the varargs after them add fields or override
		// these.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("requester", requester)
				.putExtra("contentTitle", "Heroes of Atlan").putExtra("contentText", "Your castle is ready").putExtra("ticker", "Castle");
		// fields alternates names and values, so it must have an even length; with an odd length,
		// reading the last name's value throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			push.putExtra(fields[i], fields[i + 1]);
		}
		WmPushBroadcastReceiver receiver = new WmPushBroadcastReceiver();
		// The receiver is registered at run time for this action only and unregistered after the
		// broadcast, so each call uses a fresh receiver.
		context.registerReceiver(receiver, new IntentFilter(push.getAction()));
		context.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		context.unregisterReceiver(receiver);
		// The requester doubles as the notification id ("13" is looked up as 13), so each test
		// uses its own requester to find its own notification.
		int id = Integer.parseInt(requester);
		// Polled because the notification need not be posted yet when the main looper has gone
		// idle.
		Await.until("the notification", () -> shadowOf(manager).getNotification(id) != null);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void textPushShowsTitleAndText() {
		Notification notification = receive("11");
		assertEquals("Heroes of Atlan", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your castle is ready", shadowOf(notification).getContentText().toString());
		assertEquals("Castle", notification.tickerText.toString());
		assertEquals(Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL, notification.flags);
		assertNull(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void foregroundPushShowsTitleAndText() {
		ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
		game.topActivity = new ComponentName(context, "com.lx.HeroesOfAtlan.AtlanStory");
		// Makes AtlanStory the top activity of the only running task, so the push arrives while
		// the game is in front; that notification must carry no sound.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(game));
		Notification notification = receive("14");
		assertEquals("Heroes of Atlan", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your castle is ready", shadowOf(notification).getContentText().toString());
		assertNull(notification.sound);
	}

	@Test
	public void eachPushOpensTheGameWithItsOwnMessage() {
		receive("15");
		Notification second = receive("16", "contentText", "The dragon wakes at 8");
		// The second notification's content intent must carry its own contentText, not the first
		// push's.
		assertEquals("The dragon wakes at 8", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("contentText"));
	}

	@Test
	public void bigTextPushShowsTheBigText() {
		Notification notification = receive("12", "type", "bigtext", "bigText", "The siege is over. Collect your rewards.");
		assertEquals("The siege is over. Collect your rewards.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void bigImagePushShowsTheDownloadedPicture() {
		// The image URL points at PlatformServer, so the server must be running before the push is
		// handled.
		PlatformServer.start();
		Notification notification = receive("13", "type", "bigimage", "bigImageUrl", PlatformServer.BASE + "/image/push_big.png", "summaryText", "Event");
		Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
		assertNotNull(picture);
		assertEquals(256, picture.getWidth());
		assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void bigImagePushWhoseImageIsMissingShowsItsText() {
		PlatformServer.start();
		Notification notification = receive("17", "type", "bigimage", "bigImageUrl", PlatformServer.BASE + "/image/no_such_image.png");
		// With the image missing, the notification still shows its text and carries no picture.
		assertEquals("Your castle is ready", shadowOf(notification).getContentText().toString());
		assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
	}
}
