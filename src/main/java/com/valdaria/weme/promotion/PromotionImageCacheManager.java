/*
 * Caches promotion images as files in a folder under the app cache directory, one file per
 * promotion id and image URL. getImageBitmap returns a decoded cached file when one matches;
 * otherwise it downloads the image and returns it at once while a pool thread saves it. initialize
 * takes a freshly parsed WmPromotion and deletes files whose id is absent from its banner, popup
 * and station lists. Each file name is the id, an underscore and the URL, URL-encoded on save and
 * decoded when read.
 */
package com.valdaria.weme.promotion;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.util.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PromotionImageCacheManager {
	
	private static final String TAG = "PromotionImageCacheManager";
	
	private static final String DOMAIN = "PROMOTION CACHE"; 
	
	private static final String CACHE_DIR = "weme_promotion";
	
	/**
	 * Separates the numeric promotion id from the URL. The id holds no underscore, so the first
	 * one found marks the split even when the URL contains more.
	 */
	private static final String DELIMITER = "_";
	
	private PromotionImageCacheManager() {
		
	}
	
	static final void initialize(Context context, WmPromotion promotion) {
		
		// filter
		List<String> promotionIdList = new ArrayList<String>();

		for(WmPromotionExpose expose : promotion.getBannerExposeList()) {
			
			promotionIdList.add(Long.toString(expose.getPromotionId()));
		}
		
		for(WmPromotionExpose expose : promotion.getPopupExposeList()) {
			
			promotionIdList.add(Long.toString(expose.getPromotionId()));
		}
		
		for(WmPromotionExpose expose : promotion.getStationExposeList()) {
			
			promotionIdList.add(Long.toString(expose.getPromotionId()));
		}
		
		WmLog.d(TAG, "intialize: " + promotionIdList);
		
		// find expired
		List<File> cacheFileList = loadCacheFileList(context);
		
		for(File cacheFile : cacheFileList) {
			
			String filename;
			
			try {
				
				// Names are stored URL-encoded, so each one is decoded before its prefix is read.
				// The raw-name fallback runs only if UTF-8 decoding throws.
				filename = URLDecoder.decode(cacheFile.getName(), "UTF-8");
				
			} catch(UnsupportedEncodingException e) {
				
				WmLog.e(TAG, e.toString(), e);
				filename = cacheFile.getName();
			}
			
			// For example, the stored name 42_img%2Fa.png decodes to 42_img/a.png, which gives the
			// id 42. That string is then matched against the Long.toString values collected above.
			String promotionId = filename.substring(0, filename.indexOf(DELIMITER)); 
			
			WmLog.d(TAG, "intialize: check expire: " + filename + " : " + promotionId);
			
			if(promotionIdList.contains(promotionId)) {
				
				WmLog.d(TAG, "intialize: cache file is valid: " + cacheFile);
			} else {
				
				WmLog.d(TAG, "intialize: cache file is expired: " + cacheFile);
				
				deleteCacheFile(cacheFile);
			}
		}
	}
	
	public static final ResponseData getImageBitmap(final Context context, long promotionId, String imageUrl) {
		
		final String filename = promotionId + DELIMITER + imageUrl;
		
		WmLog.d(TAG, "getImageBitmap: " + filename);
	
		List<File> cacheFileList = loadCacheFileList(context);
		
		try {
			
			// find exist file
			for(File cacheFile : cacheFileList) {
				
				String cacheFilename;
				
				try {
					
					cacheFilename = URLDecoder.decode(cacheFile.getName(), "UTF-8");
					
				} catch(UnsupportedEncodingException e) {
					
					WmLog.e(TAG, e.toString(), e);
					cacheFilename = cacheFile.getName();
				}
				
				// Matching ignores case, so URLs that differ only in letter case share one cache
				// file.
				if(cacheFilename.equalsIgnoreCase(filename)) {
					
					WmLog.d(TAG, "getImageBitmap: cache file is exist: " + cacheFile);
					
					// load file content
					FileInputStream fis = new FileInputStream(cacheFile);				
					Bitmap imageBitmap = BitmapUtil.convertStreamToBitmap(fis);
					fis.close();
									
					if(imageBitmap != null) {
					
						WmLog.d(TAG, "getImageBitmap: cache file load: " + cacheFile);
						
						return new ResponseData(WmError.getSuccessResult(DOMAIN), imageBitmap);
					} else {
						
						// A file that exists but does not decode falls through to a fresh
						// download, and that download's save writes to the same encoded name.
						break;
					}			
				}
			}
		} catch(Exception e) {
			
			WmLog.w(TAG, e.toString(), e);
		}
		
		WmLog.d(TAG, "getImageBitmap: downloadImage: " + imageUrl);
		// The download runs on the calling thread, and its ResponseData is returned whether or not
		// it succeeded.
		ResponseData responseData = HttpManager.requestGET(context, imageUrl, null, HttpManager.HttpResponseType.BITMAP).toResponseData(DOMAIN);
		
		if(responseData.getResult().isSuccess() && responseData.getResponse() != null) {
			
			final ResponseData data = responseData;
			
			// Saving happens on a pool thread, so this method returns without waiting for the disk
			// write. A second call for the same image made right away may download it again.
			ThreadPoolManager.run(new Runnable() {
				
				@Override
				public void run() {
					
					saveCacheFile(context, filename, (Bitmap)data.getResponse());
				}
			});
		}
		
		return responseData;
	}
	
	/**
	 * Returns every entry in the promotion folder, or an empty list when the folder is missing or
	 * listing throws.
	 */
	static final List<File> loadCacheFileList(Context context) {
		
		List<File> cacheFileList = new ArrayList<File>();
		
		try {
			
			File cacheRootDir = context.getCacheDir();
			File cacheDir = new File(cacheRootDir, CACHE_DIR);
			
			if(cacheDir.exists()) {
				
				File[] fileList = cacheDir.listFiles();
				
				for(File file : fileList) {
					
					cacheFileList.add(file);
				}
			}
		} catch(Exception e) {
			
			WmLog.w(TAG, "loadCacheFileList: " + e.toString(), e);
		}
		
		WmLog.d(TAG, "loadCacheFileList: " + cacheFileList);
		
		return cacheFileList;
	}
	
	static final void saveCacheFile(Context context, String filename, Bitmap imageBitmap) {
		
		WmLog.d(TAG, "saveCacheFile: " + filename);
		
		try {
			
			File cacheRootDir = context.getCacheDir();
			File cacheDir = new File(cacheRootDir, CACHE_DIR);
			
			if(!cacheDir.exists()) {
				
				boolean isSuccess = cacheDir.mkdir();
				
				if(!isSuccess) {
					
					WmLog.w(TAG, "Making Promotion Cache Dir is failed");					
					return;
				}
			}
			
			// Encoding turns characters such as the slashes in a URL into percent escapes, so the
			// whole key fits in one file name.
			File cacheFile = new File(cacheDir, URLEncoder.encode(filename, "UTF-8"));
			
			WmLog.d(TAG, "saveCacheFile2: " + cacheFile);
			
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				// PNG is lossless, so the quality argument 100 has no effect. The finally block
				// closes the stream even if compress or flush throws.
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);			
				fos.flush();
			} finally {
				fos.close();
			}
		} catch(Exception e) {
			
			WmLog.w(TAG, "saveCacheFile: " + e.toString(), e);
		}
	}
	
	static final void deleteCacheFile(File cacheFile) {
		
		try {
			
			// The delete result is only logged. A file that cannot be deleted stays and is checked
			// again on the next initialize.
			boolean isSuccess = cacheFile.delete();
			
			WmLog.d(TAG, "deleteCacheFile: " + cacheFile + " : " + isSuccess);
		} catch(Exception e) {
			
			WmLog.w(TAG, "deleteCacheFile: " + e.toString(), e);
		}
	}
}
