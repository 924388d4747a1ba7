/*
 * Receives GCM broadcasts and turns each data message into a status bar notification built from
 * the push extras. onReceive wraps the intent in WmPushMessage and passes it to handlePushMessage,
 * which subclasses can override. By default it calls setPushNotification. That method fills a
 * NotificationCompat builder according to whether the app is in the foreground and the push type,
 * then hands it to postNotification, which adds sound, vibration and flags before
 * NotificationManager shows it. For big-image pushes with a URL, the posting happens later on a
 * pool thread, after the bitmap download.
 */
package com.valdaria.weme.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.push.WmPushMessage.WmPushTypes;

public class WmPushBroadcastReceiver extends BroadcastReceiver {

	protected static final String TAG = "WmPushBroadcastReceiver";
	protected static final String DOMAIN = "WmPush";

	@Override
	public void onReceive(final Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// Only messages of type "gcm", the ordinary data messages, become notifications; other
		// types, such as deleted or send-error events, are just logged.
		String messageType = gcm.getMessageType(intent);

		if ("gcm".equals(messageType)) {
			WmPushMessage pushMessage = new WmPushMessage(context, intent);

			Log.d(TAG, "Push Message: " + pushMessage);
			handlePushMessage(context, pushMessage);
			
		} else {
			Log.v(TAG, "MessageType= " + messageType);
		}
		
		// The result code is set whether or not a notification was built.
		setResultCode(Activity.RESULT_OK);
	}
	
    /**
     * The extension point for subclasses; the default behavior only builds the notification.
     */
    protected void handlePushMessage(Context context, WmPushMessage pushMessage) {
    	setPushNotification(context, pushMessage);
	}

	protected void setPushNotification(final Context context, final WmPushMessage pushMessage) {

		Log.v(TAG, "setPushNotification: " + pushMessage);

		// Values are read before the builder is filled, and the fields that the pool thread needs
		// are final so the Runnable below can capture them.
		final int requester = pushMessage.getRequester();
		PendingIntent pendingIntent = pushMessage.getAppPendingIntent();
		String ticker = pushMessage.getTicker();
		String contentTitle = pushMessage.getContentTitle();
		String contentText = pushMessage.getContentText();
		int iconId = pushMessage.getIconId();
		final Uri soundUri = pushMessage.getSoundUri();
		final long[] vibratePattern = pushMessage.getVibratePattern();
		long when = System.currentTimeMillis();
		
		final NotificationCompat.Builder builder;

		builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setTicker(ticker);
		builder.setSmallIcon(iconId);
		builder.setWhen(when);

		// While the app is in the foreground, the title and text are posted with no sound or
		// vibration.
		if (WmSystem.isAppForeground(context)) {
			builder.setContentTitle(contentTitle).setContentText(contentText);
			// With useSound false, postNotification never looks at the vibration pattern, so this
			// path neither plays sound nor vibrates.
			postNotification(context, requester, builder, null, vibratePattern, Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL, false);
			return;
		}

		WmPushTypes pushType = pushMessage.getPushType();
		// For HTML pushes the htmlTitle and htmlText extras are preferred, and the plain title or
		// text is used when they are empty; both are parsed as HTML.
		if (WmPushTypes.WM_PUSH_TYPE_HTML == pushType) {
			String htmlTitle = pushMessage.getHTMLTitle();

			if (TextUtils.isEmpty(htmlTitle)) {
				builder.setContentTitle(Html.fromHtml(contentTitle));
			} else {
				builder.setContentTitle(Html.fromHtml(htmlTitle));
			}

			String htmlText = pushMessage.getHTMLText();

			if (TextUtils.isEmpty(htmlText)) {
				builder.setContentText(Html.fromHtml(contentText));
			} else {
				builder.setContentText(Html.fromHtml(htmlText));
			}

		} else {
			// For other types an empty title or text is left unset rather than set to an empty
			// string.
			if (!TextUtils.isEmpty(contentTitle))
				builder.setContentTitle(contentTitle);
			if (!TextUtils.isEmpty(contentText))
				builder.setContentText(contentText);

			if (WmPushTypes.WM_PUSH_TYPE_BIGTEXT == pushType) {
				String bigTextString = pushMessage.getBigText();
				if (!TextUtils.isEmpty(bigTextString)) {
					builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextString));
				}

			} else if (WmPushTypes.WM_PUSH_TYPE_BIGIMAGE == pushType) {
					
				final String imageUrl = pushMessage.getBigImageUrl();
				final String summaryText = pushMessage.getSummaryText();
				
				Log.v(TAG, "setPushNotification image Url : " + imageUrl);

				// Without an image URL, a big-image push falls through to the plain post at the
				// end of the method.
				if (!TextUtils.isEmpty(imageUrl)) {
					// the image is downloaded off the main thread and the notification is posted once it arrives
					ThreadPoolManager.run(new Runnable() {
						@Override
						public void run() {
							try {
								// This runs on a pool thread after onReceive has returned; if the
								// download fails, the notification is posted without the picture.
								ResponseData responseData = HttpManager.requestGET(context, imageUrl, null, HttpManager.HttpResponseType.BITMAP).toResponseData(DOMAIN);
								// When the download fails or returns no bitmap, the builder keeps
								// its plain content and the notification is still posted.
								if (responseData.getResult().isSuccess() && responseData.getResponse() != null) {
									Bitmap bitmap = (Bitmap)responseData.getResponse();
									
									NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
											.bigPicture(bitmap).setSummaryText(summaryText);
	         								builder.setStyle(bigPictureStyle);
								}
								postNotification(context, requester, builder, soundUri, vibratePattern, Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL, true);
								
							} catch (Exception ex) {
								WmLog.e(TAG, ex.toString(), ex);
							}
						}
					});
						
					// The return stops the synchronous post below, so only the pool thread posts
					// this notification.
					return;
				}
			}
		}

		// Reached for common, big-text and HTML pushes, and for big-image pushes that have no URL.
		postNotification(context, requester, builder, soundUri, vibratePattern, Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL, true);
	}
	
	 private void postNotification(final Context context, final int requester, final NotificationCompat.Builder builder, final Uri soundUri, final long[] vibratePattern, final int flag, boolean useSound) {
		 Notification notification = builder.build();
		 
		 // A null sound URI falls back to the default notification sound instead of silence.
		 if (useSound) {
			if (soundUri != null) {
				notification.sound = soundUri;
			} else {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
				
			// WmPushMessage returns either an empty array or one with at least two entries, so
			// this test skips vibration only for a missing or single-value pattern.
			if(vibratePattern.length >= 1) 
				notification.vibrate = vibratePattern;
		 }

		// This is an assignment, so it replaces any flags that builder.build() set with the
		// caller's value.
		notification.flags = flag;
		 
		 // A non-negative requester acts as a fixed ID, so a later push with the same requester
		 // replaces the earlier notification. The default -1 uses the current time truncated to
		 // int, which usually gives each push its own entry.
		 int notificationId = requester < 0 ? (int)System.currentTimeMillis() : requester;
		showNotificationOnStatus(context, notificationId, notification);
	 }
	 
	 // Status Bar 에 push notitifcation 을  notify
	 private void showNotificationOnStatus(Context context, int notifyId, Notification notification) {
		 /* Use the NotificationManager to show the notification */
	        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        nm.notify(notifyId, notification);
	 }

}
