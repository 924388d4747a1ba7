/*
 * Static device helpers: the model name from Build, the country code from the default locale with
 * a fallback, and a clipboard write whose API is chosen by SDK level.
 */
package com.valdaria.weme.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Locale;

public final class DeviceUtil {
	private static final String TAG = "DeviceUtil";
	private DeviceUtil() {
	}

	/**
	 * Gets Device's Model (device name) from OS.
	 * 
	 * @return returns the device model name.
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * @return country code based on ISO 3166-1, or "ZZ" when unknown
	 */
	public static String getCountry() {
		String country = Locale.getDefault().getCountry();
		WmLog.v(TAG, "getCountry: " + country);
		// A locale built from a language alone has an empty country and falls back here.
		if (TextUtils.isEmpty(country)) {
			country = "ZZ";
		}
		return country;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setClipboardText(final Context context, final String label, final String text) {
		// Clipboard access goes through UiThreadManager.runOnUiThread rather than the caller's
		// thread.
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// API 11 and later use ClipData carrying the label. Older releases use the legacy
				// text clipboard, where the label is dropped.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText(label, text);
					clipboard.setPrimaryClip(clipData);
				} else {
					@SuppressWarnings("deprecation")
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				}
			}
		});
	}

}
