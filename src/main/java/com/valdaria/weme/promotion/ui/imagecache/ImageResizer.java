package com.valdaria.weme.promotion.ui.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image data scaled down by a power of two so that neither side is needlessly larger than
 * the requested size.
 */
public abstract class ImageResizer extends ImageWorker {

	protected final int imageSize;

	public ImageResizer(int imageSize) {
		this.imageSize = imageSize;
	}

	protected Bitmap decodeSampledBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int sampleSize = 1;
		// Both sides stay at least imageSize. For 1000x600 with imageSize 200: halving gives
		// 500x300, so the sample size becomes 2. Quartering would give 250x150, so the loop stops
		// at 2.
		while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
