/*
 * Loads thumbnail images through an ImageFetcher backed by an ImageCache in the "banner" directory
 * with 5 MB memory and 10 MB disk limits. The fetcher's target size is the longer side of the
 * default display. The constructor builds the worker at once; both loadThumbnailImage overloads
 * rebuild it if it is null, then pass the worker's result to the given handler on the UI thread.
 */
package com.valdaria.weme.promotion.ui.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valdaria.weme.common.UiThreadManager;

public class ImageLoader {

	private static final String IMAGE_CACHE_DIR = "banner";
	/**
	 * 1024 * 1024 * 5 = 5,242,880 bytes.
	 */
	private static final int MEM_CACHE_SIZE = 1024 * 1024 * 5;  // Max amount of memory to use for cached images
	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;  // Max amount of disk space to use for cached images
	private ImageLoader instance;
	private ImageResizer thumbnailImageWorker;
	private ImageCache thumbnailImageCache;

	private Context context;
	/**
	 * Zero means not yet computed; getImageSize fills it once and returns the cached value after.
	 */
	private int imageSize;

	OnImageDownLoadHandler imageCallBack ;

	public void loadThumbnailImage(final String imageUrl, final OnImageDownLoadHandler imageHandler){

		if(thumbnailImageWorker == null){
			synchronized (ImageLoader.class) {
				initImageWorker();
			}
		}
		// A throwaway ImageView is passed as the target, so the caller gets the result only
		// through imageHandler.
		thumbnailImageWorker.loadImage(imageUrl,new ImageView(context),new ImageWorker.OnImageAsyncDownLoader(){

				@Override
				public void onImageAsyncDownLoaderComplete(final boolean isSuccess, final String imageUrl,final Bitmap bitmap,final ImageView targetView) {
					if( imageHandler != null){
						// The worker's callback thread is not fixed here, so the handler is posted
						// to the UI thread, where it may touch views.
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run () {
								imageHandler.onImageDownLoadHandlerComplete(isSuccess,imageUrl,bitmap,targetView);
							}
						});
					}

				}

		});
	}
	public void loadThumbnailImage(final String imageUrl, final ImageView imageView, final OnImageDownLoadHandler imageHandler){


		if(thumbnailImageWorker == null){
			synchronized (ImageLoader.class) {
				initImageWorker();
			}
		}
		// Loads into the caller's view and also reports through imageHandler.
		thumbnailImageWorker.loadImage(imageUrl,imageView,new ImageWorker.OnImageAsyncDownLoader(){

				@Override
				public void onImageAsyncDownLoaderComplete(final boolean isSuccess, final String imageUrl,final Bitmap bitmap,final ImageView targetView) {
					if( imageHandler != null){
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run () {
								imageHandler.onImageDownLoadHandlerComplete(isSuccess,imageUrl,bitmap,targetView);
							}
						});
					}

				}

		});

	}
	public ImageLoader(Context context) {

		this.context = context ;
		initImageWorker() ;
	}

	private void initImageWorker() {


		ImageCache.ImageCacheParams cacheParams =
				new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		cacheParams.memCacheSize = MEM_CACHE_SIZE;
		cacheParams.diskCacheSize = DISK_CACHE_SIZE;

		thumbnailImageCache = new ImageCache(context, cacheParams) ;


		// The fetcher is sized by the longer display side, not the final thumbnail size.
		thumbnailImageWorker = new ImageFetcher(context, getImageSize(context));
		// The ImageWorker takes care of loading images into our ImageView children asynchronously

		thumbnailImageWorker.setImageCache(thumbnailImageCache);



	}


	@SuppressLint("NewApi")
	private int getImageSize(Context context ){

		// For example, a 1080x1920 display gives 1920 in either orientation, since the larger of
		// width and height is taken.
		if(imageSize == 0){

			int width = 0;
			int height = 0;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// API levels above HONEYCOMB_MR2 use Display.getSize; older ones fall back to getWidth
			// and getHeight.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}else{
				width = display.getWidth();  // deprecated
				height = display.getHeight();  // deprecated
			}

			if( height > width ){
				imageSize = height ;
			}else{
				imageSize = width ;
			}
		}
		return imageSize ;
	}




	/**
	 * Stores a default handler in imageCallBack; the loadThumbnailImage overloads report to the
	 * handler passed with each call.
	 */
	public void setOnImageDownLoadHandler(OnImageDownLoadHandler callback){
		imageCallBack = callback ;
	}
	/**
	 * Called on the UI thread with the success flag, the URL, the bitmap and the target view from
	 * the worker.
	 */
	public static interface OnImageDownLoadHandler {

		public void onImageDownLoadHandlerComplete(boolean isSuccess, String imageUrl, Bitmap bitmap, ImageView targetView);
	}
}
