/*
 * Decodes a stream into a Bitmap via BitmapFactory; a null stream returns null without decoding.
 */
package com.valdaria.weme.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class BitmapUtil {

	private BitmapUtil() {
	}

	public static Bitmap convertStreamToBitmap(InputStream stream) {
		if (stream == null) {
			return null;
		}
		return BitmapFactory.decodeStream(stream);
	}

}
