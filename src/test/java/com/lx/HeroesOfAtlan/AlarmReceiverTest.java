/*
 * Calls AlarmReceiver.onReceive directly with an Intent carrying a "message" extra. It then reads
 * the posted notification from Robolectric's shadow NotificationManager by the receiver's
 * notification id.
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

/**
 * The local alarm posts its notification with the message and an intent back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	@Test
	public void alarmPostsTheMessageLeadingToTheGame() {
		Context app = RuntimeEnvironment.getApplication();
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("message", "Your energy is full"));

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AlarmReceiver.LOCAL_ALRAM_NOTI_ID);
		// Checks the shown text, and checks that the content intent's saved target is AtlanStory,
		// so tapping the notification opens the game.
		assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AtlanStory.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
