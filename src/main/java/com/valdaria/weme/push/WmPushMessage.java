/*
 * Wraps a GCM intent and reads the notification fields out of its extras bundle, applying a
 * default or a fallback for each missing value. The receiver creates one per broadcast and calls
 * the getters to fill a notification. Resource lookups (icon, sound) and the launch intent go
 * through the stored Context. The extras bundle is also copied into the pending intent, so the
 * opened activity sees the whole push payload.
 */
package com.valdaria.weme.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class WmPushMessage {
	public enum WmPushTypes {
		WM_PUSH_TYPE_COMMON,
		WM_PUSH_TYPE_BIGTEXT,
		WM_PUSH_TYPE_BIGIMAGE,
		WM_PUSH_TYPE_HTML
	}
	
	private final String WM_PUSH_MESSAGE_HTML_TITLE = "htmlTitle";
	private final String WM_PUSH_MESSAGE_HTML_TEXT = "htmlText";
	private final String WM_PUSH_MESSAGE_BIG_TEXT = "bigText";
	private final String WM_PUSH_MESSAGE_IMAGEURL = "bigImageUrl";
	private final String WM_PUSH_MESSAGE_BI_URI = "biUrl";
	private final String WM_PUSH_MESSAGE_TYPE = "type";
	private final String WM_PUSH_MESSAGE_SUMMARY_TEXT = "summaryText";
	private final String WM_PUSH_REQUESTER = "requester";
	
	private final static String TAG = "WmPushMessage";
	
	private final Context context;
	private final Intent intent;
	private final Bundle bundle;
	
	WmPushMessage(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// The bundle is read once here, and every getter reads from it.
		this.bundle = intent.getExtras();
	}
	
	public Intent getPushIntent() {
		return intent;
	}
	
	public Bundle getPushBundle() {
		return bundle;
	}
	
	public int getRequester() {
		String requester = bundle.getString(WM_PUSH_REQUESTER);
		// A missing requester gives -1, which the receiver treats as a request for a time-based
		// notification ID.
		if (requester == null) requester = "-1";

		return Integer.parseInt(requester);
	}
	
	public PendingIntent getAppPendingIntent() {
		Intent appIntent;

		String linkUrl = getLinkUrl();
		
		// A non-empty link opens as an ACTION_VIEW URI in a new task; otherwise the app's own
		// launch intent is used.
		if (!TextUtils.isEmpty(linkUrl)) {
			appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			PackageManager pm = context.getPackageManager();
			appIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		}

		// The full push payload travels with the intent, so the opened activity can read any key,
		// such as the link or biUrl.
		appIntent.putExtras(bundle);
		
		// The request code separates pending intents; an existing intent with the same code takes
		// this push's extras.
		return PendingIntent.getActivity(context, getRequestCode(), appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public String getContentTitle() {
		String contentTitle = bundle.getString("contentTitle");
		if (contentTitle == null) contentTitle = "";
		
		return contentTitle;
	}
	
	public String getContentText() {
		String contentText = bundle.getString("contentText");
		if (contentText == null) contentText = "";
		
		return contentText;
	}
	
	public String getTicker() {
		String ticker = bundle.getString("ticker");
		if (ticker == null) ticker = "";
		
		return ticker;
	}
	
	public Uri getSoundUri() {
		String filename = bundle.getString("sound");
		// A missing sound key falls back to the raw resource named "wmpush".
		if (filename == null) filename = "wmpush";
		
		Uri soundUri;
		try {
			int resId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
			
		} catch (Exception ex) {
			Log.e(TAG, "sound file is not found: res/raw/" + filename);
			soundUri = null ;
		}
		
		return soundUri;
	}
	
	public long[] getVibratePattern() {
		String vibrate = bundle.getString("vibrate");
		
		if(vibrate == null) vibrate = "";
		
		String[] vibrateArray = vibrate.split(",");
		
		// The split needs more than one item, so "0,300,200" gives {0, 300, 200}, while "500" or a
		// missing value (split to a single "") gives an empty array.
		if(vibrateArray.length > 1) {
			long[] vibratePattern = new long[vibrateArray.length];
			
			for(int i = 0; i < vibrateArray.length; i++)
				vibratePattern[i] = Long.parseLong(vibrateArray[i]);
			
			return vibratePattern;
		}
		
		return new long[]{};
	}
	
	public int getIconId() {
		String iconName = bundle.getString("smallIcon");
		if (iconName == null) iconName = "small_icon";
		int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

		// getIdentifier returns 0 when no drawable has that name; this is logged and 0 is still
		// returned.
		if(iconId == 0) {
			Log.e(TAG, "Notification icon file: " + iconName + " is not exist.");
		}

		return iconId;
	}
	
	public int getRequestCode() {
		String requestCodeString = bundle.getString("requestCode");

		int requestCode;
		
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException; that is
			// caught here and gives request code 0.
			requestCode = Integer.parseInt(requestCodeString);
		} catch (Exception ex) {
			Log.e(TAG, "invalid requestCode: " + requestCodeString, ex);
			requestCode = 0;
		}
		
		return requestCode;
	}
	
	public String getBigText() {
		return bundle.getString(WM_PUSH_MESSAGE_BIG_TEXT);
	}
	
	public String getHTMLText() {
		return bundle.getString(WM_PUSH_MESSAGE_HTML_TEXT);
	}
	
	public String getBigImageUrl() {
		return bundle.getString(WM_PUSH_MESSAGE_IMAGEURL);
	}
	
	public String getSummaryText() {
		String summaryText = bundle.getString(WM_PUSH_MESSAGE_SUMMARY_TEXT);
		// Falls back to the content text, which is itself "" when absent, so the result is never
		// null.
		if (summaryText == null) summaryText = new String(getContentText());
		return summaryText;
	}

	public String getHTMLTitle() {
		return bundle.getString(WM_PUSH_MESSAGE_HTML_TITLE);
	}
	
	public WmPushTypes getPushType() {
		return convertStringToWmPushTypes(bundle.getString(WM_PUSH_MESSAGE_TYPE));
	}
	
	public String getLinkUrl() {
		return bundle.getString("link");
	}
	
	public String getBIUri() {
		return bundle.getString(WM_PUSH_MESSAGE_BI_URI);
	}
	
	/**
	 * The match ignores case, so "BigImage" and "bigimage" both map to BIGIMAGE; null or any
	 * unknown string gives COMMON.
	 */
	private static WmPushTypes convertStringToWmPushTypes(String typeString) {
		WmPushTypes type;
		if ("bigtext".equalsIgnoreCase(typeString)) {
			type = WmPushTypes.WM_PUSH_TYPE_BIGTEXT;
		}
		else if ("bigimage".equalsIgnoreCase(typeString)) {
			type = WmPushTypes.WM_PUSH_TYPE_BIGIMAGE;
		}
		else if ("htmltext".equalsIgnoreCase(typeString)) {
			type = WmPushTypes.WM_PUSH_TYPE_HTML;
		}
		else {
			type = WmPushTypes.WM_PUSH_TYPE_COMMON;
		}
		return type;
	}

	@Override
	public String toString() {
		return "WmPushMessage [bundle=" + bundle + "]";
	}
	
}
