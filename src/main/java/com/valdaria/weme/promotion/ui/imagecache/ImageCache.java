/*
 * Keeps decoded bitmaps keyed by URL in two layers: an LruCache in memory, sized by each bitmap's
 * byte count, and PNG files on disk named by the MD5 hex of the URL. Reads go to memory first
 * through getBitmapFromMemCache, then to getBitmapFromDiskCache, which puts a decoded disk hit
 * into memory as well. addBitmapToCache writes both layers and then trims the folder. The two disk
 * methods are synchronized on the instance, so a write and its trim never interleave with another
 * write or a disk read on the same cache.
 */
package com.valdaria.weme.promotion.ui.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.valdaria.weme.WmLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A memory cache of memCacheSize bytes plus a disk cache of diskCacheSize bytes in a folder of the
 * app's cache dir. Over its size, the disk cache drops its least recently written files.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private final LruCache<String, Bitmap> memCache;
	private final File diskCacheDir;
	private final long diskCacheSize;

	public ImageCache(Context context, ImageCacheParams params) {
		// The LruCache limit is in the unit sizeOf returns, so memCacheSize counts bytes, not
		// entries; e.g. a 100x100 ARGB_8888 bitmap counts 40,000.
		memCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		diskCacheDir = new File(context.getCacheDir(), params.uniqueName);
		diskCacheDir.mkdirs();
		diskCacheSize = params.diskCacheSize;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memCache.get(url);
	}

	public synchronized Bitmap getBitmapFromDiskCache(String url) {
		// The file name comes from the same hashKey that addBitmapToCache uses, so a URL written
		// earlier is found without any index.
		File file = new File(diskCacheDir, hashKey(url));
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			memCache.put(url, bitmap);
		}
		return bitmap;
	}

	public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
		memCache.put(url, bitmap);

		File file = new File(diskCacheDir, hashKey(url));
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the encoder ignores the quality argument.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			WmLog.e(TAG, e.toString(), e);
			return;
		}

		// The total is counted after the new file is written, so the new file counts toward the
		// limit too.
		File[] files = diskCacheDir.listFiles();
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		// Oldest lastModified comes first; with diskCacheSize 1000 and files of 600 (older) and
		// 500 (newer), the total of 1100 drops the older one and stops at 500.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > diskCacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
			// Signum 1 keeps the number non-negative and %032x pads with leading zeros, so every
			// key is exactly 32 hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class ImageCacheParams {
		public final String uniqueName;
		public int memCacheSize;
		public int diskCacheSize;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
