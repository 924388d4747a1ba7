/*
 * Supplies processBitmap for ImageWorker's background path. It opens an HTTP connection to the
 * URL, reads the whole body into memory, and hands the bytes to ImageResizer.decodeSampledBitmap.
 */
package com.valdaria.weme.promotion.ui.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdaria.weme.WmLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image over HTTP and decodes it to the worker's size.
 */
public class ImageFetcher extends ImageResizer {

	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context, int imageSize) {
		super(imageSize);
	}

	@Override
	protected Bitmap processBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A status other than 200 gives null, which ImageWorker reports as a failed load and
			// does not cache.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WmLog.e(TAG, "processBitmap: HTTP " + connection.getResponseCode() + " : " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			// The body is buffered in full because decodeSampledBitmap decodes the same bytes
			// twice: once for bounds and once for pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return decodeSampledBitmap(out.toByteArray());
		} catch (IOException e) {
			WmLog.e(TAG, e.toString(), e);
			return null;
		} finally {
			// This runs on every path, including the early null return and an IOException.
			if (connection != null) connection.disconnect();
		}
	}
}
