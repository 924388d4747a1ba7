package com.valdaria.weme.promotion.ui.imagecache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ThreadPoolManager;

/**
 * Loads a bitmap for a URL from the memory cache, the disk cache or processBitmap, in that order,
 * and hands it to the listener. Anything not in memory is loaded off the calling thread.
 */
public abstract class ImageWorker {

	private static final String TAG = "ImageWorker";

	private ImageCache imageCache;

	protected abstract Bitmap processBitmap(String url);

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void loadImage(final String url, final ImageView imageView, final OnImageAsyncDownLoader listener) {
		// A memory hit calls the listener at once on the caller's thread. Other loads call it from
		// the pooled task, so the listener must handle both threads before it touches the view.
		Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			listener.onImageAsyncDownLoaderComplete(true, url, bitmap, imageView);
			return;
		}

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// With no cache set, every load goes to processBitmap.
				Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDiskCache(url) : null;
				if (bitmap == null) {
					bitmap = processBitmap(url);
				}
				// Only successful loads are cached. A disk hit is written again here, which renews
				// its file time so trimming treats it as recent.
				if (bitmap != null && imageCache != null) {
					imageCache.addBitmapToCache(url, bitmap);
				}
				WmLog.d(TAG, "loadImage: " + url + " : " + bitmap);
				listener.onImageAsyncDownLoaderComplete(bitmap != null, url, bitmap, imageView);
			}
		});
	}

	public interface OnImageAsyncDownLoader {
		void onImageAsyncDownLoaderComplete(boolean isSuccess, String imageUrl, Bitmap bitmap, ImageView targetView);
	}
}
