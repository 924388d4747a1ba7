/*
 * Shows four kinds of promotion over a caller's activity: popup dialogs, one random banner, a
 * station list dialog and an ending popup view. Each public show method either fetches promotion
 * data and passes it on to an overload, or takes the data directly. The overload validates it,
 * loads images through PromotionImageCacheManager on a ThreadPoolManager worker, and then builds
 * the views on the UI thread through UiThreadManager. Results go back through performCallback.
 * Open popup and station dialogs are kept in static lists, which one application-wide
 * ActivityLifecycleCallbacks, registered on the first popup or station show, uses to pause, resume
 * and dismiss them. Banner and ending popup views are found again by string tags on children of
 * the content view, and a per-game, per-player, per-promotion timestamp in preferences holds back
 * popups already marked as shown today.
 */
package com.valdaria.weme.promotion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.promotion.PromotionImageCacheManager;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotion.WmPromotionCallback;
import com.valdaria.weme.promotion.WmPromotion.WmPromotionLogCallback;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.promotion.WmPromotionEndingPopup.WmEndingPopupPromotionCallback;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionExposeType;
import com.valdaria.weme.util.AndroidManifestUtil;
import com.valdaria.weme.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static-only holder: the private constructor blocks instances, and all shared state is the static
 * dialog lists and the registration flag below.
 */
public class WmPromotionUI {
	private static final String TAG = "WmPromotionUI";
	private static final String DOMAIN = "PROMOTION UI";
	/**
	 * Name of the preference store that holds the last-shown timestamps, read by loadCurrentMillis
	 * and written by saveCurrentMillis.
	 */
	private static final String PREFERENCE_NAME = "cgp_today_show";
	
	/**
	 * Holds the popup dialogs that are currently open. Each dialog removes itself in its dismiss
	 * listener, and a dialog whose activity is destroyed is dismissed, so the list only holds live
	 * dialogs, and the lifecycle callbacks rely on that.
	 */
	private static ArrayList<PopupDialog> popupDialogs = new ArrayList<PopupDialog>();
	/**
	 * Open station list dialogs, kept the same way as popupDialogs: each is added before it is
	 * shown and removed by its dismiss listener, and the resume and destroy handlers walk the
	 * list.
	 */
	private static ArrayList<StationListDialog> stationListDialogs = new ArrayList<StationListDialog>();
	/**
	 * Set once the lifecycle callbacks are registered with the Application, so later show calls do
	 * not register a second copy; nothing in this class resets it.
	 */
	private static boolean isActivityLifecycleCallbacksRegistered = false;
	
	/**
	 * Receives the result of a promotion show request on the UI thread.
	 */
	public interface WmPromotionUICallback {
		public void onShow(WmError error);
	}
	
	/**
	 * Result and click hooks for the ending popup; onShow gets the outcome through
	 * performCallback, and the whole callback is also handed to EndingPopupView when the view is
	 * shown.
	 */
	public interface WmEndingPopupPromotionUICallback {
		public void onShow(WmError error);
		public void onClickBanner();
		public void onClickOtherGames();
		public void onClickExit();
		public void onClickClose();
	}
	
	/**
	 * Only MULTIPLE_POPUP opens one dialog per promotion; any other value takes the single-dialog
	 * path, where all promotions share one PopupDialog.
	 */
	public enum WmPromotionPopupExposeStyle {
		WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP,
		WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP,
	};
	
	private WmPromotionUI() {
	}
	
	/**
	 * Fetches the promotion data and, on success, passes its popup expose list to the list
	 * overload; on failure the fetch error reaches the callback as it is.
	 */
	public static void showPopupPromotion(final Activity activity, final WmPromotionDisplayOrientation displayOrientation, final WmPromotionPopupExposeStyle exposeStyle, final WmPromotionUICallback callback) {
		WmLog.i(TAG, "showPopupPromotion: " + displayOrientation + " : " + exposeStyle);
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError error, WmPromotion wmPromotion) {
				if (error.isSuccess()) {
					showPopupPromotion(activity, wmPromotion.getPopupExposeList(), displayOrientation, exposeStyle, callback);
				} else {
					WmLog.e(TAG, "showPopupPromotion: " + error);
					performCallback(callback, error);
				}
			}
		});
	}
	
	/**
	 * Validation runs in a fixed order and stops at the first failure, reports it through the
	 * callback and shows nothing. Entries already shown today are removed from the passed list
	 * itself, so the caller's list shrinks too.
	 */
	public static void showPopupPromotion(final Activity activity, final List<WmPromotionExpose> popupPromotionList, final WmPromotionDisplayOrientation displayOrientation, final WmPromotionPopupExposeStyle exposeStyle, final WmPromotionUICallback callback) {
		WmLog.i(TAG, "showPopupPromotion: " + popupPromotionList + " : " + displayOrientation + " : " + exposeStyle);
		
		// check activity
		if (activity == null) {
			WmLog.e(TAG, "showPopupPromotion: activity is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "activity is null"));
			return;
		} 
		
		// check display orientation
		if (displayOrientation == null) {
			WmLog.e(TAG, "showPopupPromotion: displayOrientation is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "displayOrientation is null"));
			return;
		}
		
		// check expose style
		if (exposeStyle == null) {
			WmLog.e(TAG, "showPopupPromotion: exposeStyle is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "exposeStyle is null"));
			return;
		}
		
		
		// check popupPromotionList
		if (popupPromotionList == null) {
			WmLog.e(TAG, "showPopupPromotion: popupPromotionList is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "popupPromotionList is null"));
			return;
		}
		
		// check empty popupPromotionList
		if (popupPromotionList.size() == 0) {
			WmLog.e(TAG, "showPopupPromotion: popupPromotionList is empty");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "popupPromotionList is empty"));
			return;
		}
		
		// check max popupPromotionList
		if (popupPromotionList.size() > 10) {
			WmLog.e(TAG, "showPopupPromotion: popupPromotionList size is over 10: " + popupPromotionList.size());
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "popupPromotionList size is over 10: " + popupPromotionList.size()));
			return;
		}
		
		
		// check popup expose
		for (WmPromotionExpose popupPromotion : popupPromotionList) {
			if (popupPromotion.getExposeType() != WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_POPUP) {
				WmLog.e(TAG, "showPopupPromotion: popupPromotionList contains other type promotion: " + popupPromotion.getExposeType());
				performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "popupPromotionList contains other type promotion", popupPromotion));
				return;
			}
		}
		
		// check images
		for (WmPromotionExpose popupPromotion : popupPromotionList) {
			// The URL is chosen by orientation, so a promotion that has an image for only one
			// orientation fails here when shown in the other.
			if (TextUtils.isEmpty(popupPromotion.getImageUrl(displayOrientation))) {
				WmLog.e(TAG, "showPopupPromotion: image url is null");
				performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "image url is null"));
				return;
			}
		}
		
		// check today
		final ArrayList<WmPromotionExpose> removePopups = new ArrayList<>();
		// Game id and player key combine with each promotion id to form the preference key, so the
		// limit is counted per player and per game.
		final String gameCode = WmCore.getInstance().getGameId();
		final String playerKey = WmCore.getInstance().getPlayerKey();
		for (WmPromotionExpose popupPromotion : popupPromotionList) {
			long lastShowDayMillis = loadCurrentMillis(activity, gameCode, playerKey, popupPromotion.getPromotionId());
			// loadCurrentMillis returns -1 when nothing is stored, so the > 0 guard treats a
			// missing entry as never shown.
			if (lastShowDayMillis > 0 && DateUtils.isToday(lastShowDayMillis)) {
				WmLog.e(TAG, "showPopupPromotion: This promotion is not allowed to show today: " + popupPromotion.getPromotionId());
				removePopups.add(popupPromotion);
			}
		}
		if (removePopups.size() == popupPromotionList.size()) {
			WmLog.e(TAG, "All of promotions is not allowed to show today");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_VALID_PROMOTION, "All of promotions is not allowed to show today"));
			return;
		} else if (removePopups.size() > 0) {
			WmLog.d(TAG, "Some promotions are removed due to not being allowed to show today");
			popupPromotionList.removeAll(removePopups);
		}
		
		// check activity lifecycle callback
		checkActivityLifeCycleCallback(activity);
		
		// show promotions
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				List<PromotionData> promotionDataList = new ArrayList<PromotionData>();
				
				// load bitmap
				for (WmPromotionExpose popupPromotion : popupPromotionList) {
					final ResponseData responseData = PromotionImageCacheManager.getImageBitmap(activity, popupPromotion.getPromotionId(), popupPromotion.getImageUrl(displayOrientation));
					if (responseData.getResult().isSuccess()) {
						promotionDataList.add(new PromotionData(popupPromotion, (Bitmap)responseData.getResponse()));
					} else {
						//failed to load image
						WmLog.e(TAG, "showPopupPromotion: " + responseData.getResult());
						performCallback(callback, responseData.getResult());
						return;
					}
				}
				
				// show
				if (exposeStyle == WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP) {
					WmLog.d(TAG, "showPopupPromotion: WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP");
					// The loop walks the loaded list from last to first, so the dialog for the
					// first promotion is created and shown last.
					for (int i=promotionDataList.size() - 1; i >= 0; i--) {
						// Each dialog gets its own one-element list, holding only the promotion
						// that dialog shows.
						final List<PromotionData> promotionDataSingleList = new ArrayList<PromotionData>();
						promotionDataSingleList.add(promotionDataList.get(i));
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PopupDialog popupDialog = new PopupDialog(activity, displayOrientation, promotionDataSingleList);
								// The dialog joins the tracking list before show, so the lifecycle
								// handlers can reach it at once; the dismiss listener removes that
								// same instance again.
								popupDialogs.add(popupDialog);
								popupDialog.show();
								popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialogInterface) {
										popupDialogs.remove(dialogInterface);
									}
								});
							}
						});
					}
					
					// log
					WmPromotion.logExposes(popupPromotionList, new WmPromotionLogCallback() {
						@Override
						public void onLog(WmError error) {
							WmLog.d(TAG, "show popup logExpose: " + error);
						}
					});
					
					// Success is reported as soon as the dialogs are posted; it does not wait for
					// them to appear or for the exposure log.
					performCallback(callback, WmError.getSuccessResult(DOMAIN));
				} else {
					WmLog.d(TAG, "showPopupPromotion: WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP");
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// One dialog receives every loaded promotion.
							PopupDialog popupDialog = new PopupDialog(activity, displayOrientation, promotionDataList);
							popupDialogs.add(popupDialog);
							popupDialog.show();
							popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									popupDialogs.remove(dialogInterface);
								}
							});
						}
					});
					
					// log
					WmPromotion.logExposes(popupPromotionList, new WmPromotionLogCallback() {
						@Override
						public void onLog(WmError error) {
							WmLog.d(TAG, "show popup logExpose: " + error);
						}
					});
					
					performCallback(callback, WmError.getSuccessResult(DOMAIN));
				}
			}
		});
	}
	
	/**
	 * Dismisses every tracked popup dialog, whatever its owner; the activity argument is only
	 * logged.
	 */
	public static void hidePopupPromotion(final Activity activity) {
		WmLog.d(TAG, "hidePopupPromotion: " + activity);
		
		if (popupDialogs.size() > 0) {
			for (PopupDialog popupDialog : popupDialogs) {
				popupDialog.dismiss();
			}
			WmLog.d(TAG, "hideBannerPromotion: popupPromotions were removed");
		} else {
			WmLog.d(TAG, "hidePopupPromotion: nothing to hide");
		}
	}
	
	/**
	 * Same fetch-then-delegate flow as the popup version, using the banner expose list.
	 */
	public static void showBannerPromotion(Activity activity, WmPromotionDisplayOrientation displayOrientation, WmPromotionUICallback callback) {
		WmLog.i(TAG, "showBannerPromotion: " + displayOrientation);
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError error, WmPromotion wmPromotion) {
				if (error.isSuccess()) {
					showBannerPromotion(activity, wmPromotion.getBannerExposeList(), displayOrientation, callback);
				} else {
					WmLog.e(TAG, "showBannerPromotion: " + error);
					performCallback(callback, error);
				}
			}
		});
	}
	
	/**
	 * Unlike popups, banners have no upper size limit, no shown-today check and no lifecycle
	 * registration.
	 */
	public static void showBannerPromotion(final Activity activity, final List<WmPromotionExpose> bannerPromotionList, final WmPromotionDisplayOrientation displayOrientation, final WmPromotionUICallback callback) {
		WmLog.i(TAG, "showBannerPromotion: " + bannerPromotionList + " : " + displayOrientation);
		
		// check activity
		if (activity == null) {
			WmLog.e(TAG, "showBannerPromotion: activity is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "activity is null"));
			return;
		} 
		
		// check display orientation
		if (displayOrientation == null) {
			WmLog.e(TAG, "showBannerPromotion: displayOrientation is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "displayOrientation is null"));
			return;
		}
		
		// check bannerPromotionList
		if (bannerPromotionList == null) {
			WmLog.e(TAG, "showBannerPromotion: bannerPromotionList is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "bannerPromotionList is null"));
			return;
		}
		
		// check empty bannerPromotionList
		if (bannerPromotionList.size() == 0) {
			WmLog.e(TAG, "showBannerPromotion: bannerPromotionList is empty");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "bannerPromotionList is empty"));
			return;
		}
		
		// check bannerPromotion expose
		for (WmPromotionExpose bannerPromotion : bannerPromotionList) {
			if (bannerPromotion.getExposeType() != WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
				WmLog.e(TAG, "showBannerPromotion: bannerPromotionList contains other type promotion");
				performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "bannerPromotionList contains other type promotion", bannerPromotion));
				return;
			}
		}
		
		// check images
		for (WmPromotionExpose bannerPromotion : bannerPromotionList) {
			if (TextUtils.isEmpty(bannerPromotion.getImageUrl(displayOrientation))) {
				WmLog.e(TAG, "showBannerPromotion: image url is null");
				performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "image url is null"));
				return;
			}
		}
		
		// show
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// One banner is picked at random, with the current time as the seed; for 3 entries
				// the index is 0, 1 or 2. The empty check above guarantees listSize is at least 1,
				// which nextInt needs.
				final int listSize = bannerPromotionList.size();
				final Random random = new Random(System.currentTimeMillis());
				final int index = random.nextInt(listSize);
				WmLog.d(TAG, "select index: " + index + " in " + listSize);
				
				final WmPromotionExpose bannerPromotion = bannerPromotionList.get(index);
				WmLog.d(TAG, "select banner: " + bannerPromotion);
				// Only the chosen banner's image is loaded.
				final ResponseData responseData = PromotionImageCacheManager.getImageBitmap(activity, bannerPromotion.getPromotionId(), bannerPromotion.getImageUrl(displayOrientation));
				
				if (responseData.getResult().isSuccess()) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The banner view is added, then success is reported and the exposure
							// is logged for the chosen banner alone.
							BannerView.showBannerView(activity, displayOrientation, new PromotionData(bannerPromotion, (Bitmap)responseData.getResponse()));
							
							performCallback(callback, WmError.getSuccessResult(DOMAIN));
							
							// log
							ArrayList<WmPromotionExpose> logExposes = new ArrayList<WmPromotionExpose>();
							logExposes.add(bannerPromotion);
							WmPromotion.logExposes(logExposes, new WmPromotionLogCallback() {
								@Override
								public void onLog(WmError error) {
									WmLog.d(TAG, "show banner logExpose: " + error);
								}
							});
						}
					});
				} else {
					//failed to load image
					WmLog.e(TAG, "showBannerPromotion: " + responseData.getResult());
					performCallback(callback, responseData.getResult());
					return;
				}
			}
		});
	}
	
	/**
	 * Removes the first child of the content view whose string tag equals "banner_view_conatiner",
	 * ignoring case and spelled exactly as written, and then stops searching.
	 */
	public static void hideBannerPromotion(Activity activity) {
		WmLog.d(TAG, "hideBannerPromotion: " + activity);
		
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i=0; i<viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof String && ((String)tag).equalsIgnoreCase("banner_view_conatiner")) {
				viewGroup.removeView(child);
				WmLog.d(TAG, "hideBannerPromotion: bannerPromotion was removed");
				break;
			}
		}
		WmLog.d(TAG, "hideBannerPromotion: nothing to hide");
	}
	
	/**
	 * Uses refreshPromotion rather than getPromotion, then passes the station expose list to the
	 * private overload.
	 */
	public static void showStationPromotion(final Activity activity, final WmPromotionUICallback callback) {
		WmLog.i(TAG, "showStationPromotion: " + activity + " : " + callback);
		WmPromotion.refreshPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError error, WmPromotion wmPromotion) {
				if (error.isSuccess()) {
					showStationPromotion(activity, wmPromotion.getStationExposeList(), callback);
				} else {
					WmLog.e(TAG, "showStationPromotion: " + error);
					performCallback(callback, error);
				}
			}
		});
	}
	
	/**
	 * Requires an activity, the storage permissions, and a non-null list of station entries whose
	 * text fields are all filled, before it reports the exposure and opens the dialog.
	 */
	private static final void showStationPromotion(final Activity activity, final List<WmPromotionExpose> stationPromotionList, final WmPromotionUICallback callback) {
		WmLog.i(TAG, "showStationPromotion: " + activity + " : " + stationPromotionList + " : " + callback);
		
		// check activity
		if (activity == null) {
			WmLog.e(TAG, "showStationPromotion: activity is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "activity is null"));
			return;
		} 
		
		// check permission
		ArrayList<String> permissionList = new ArrayList<String>();
		// READ_EXTERNAL_STORAGE is added only from API 16, the level where that permission
		// constant first appears; WRITE_EXTERNAL_STORAGE is checked on every level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!AndroidManifestUtil.checkPermissions(activity, permissionList)) {
			WmLog.e(TAG, "showStationPromotion: Permission denied");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "Permission denied"));
			return;
		} 
		
		if (stationPromotionList != null) {
			// check station expose
			for (WmPromotionExpose stationPromotion : stationPromotionList) {
				if (stationPromotion.getExposeType() != WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_STATION) {
					WmLog.e(TAG, "showStationPromotion: stationPromotionList contains other type promotion");
					performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "showStationPromotion contains other type promotion", stationPromotion));
					return;
				}
			}
			
			// For each entry, the icon URL, reward message, expose message and game name are
			// checked in that order, and the first empty one fails the call. An empty list passes
			// every check and opens a dialog with no entries.
			for (WmPromotionExpose stationPromotion : stationPromotionList) {
				final WmError error;
				if (TextUtils.isEmpty(stationPromotion.getIconUrl())) {
					WmLog.e(TAG, "showStationPromotion: icon url is null");
					error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "showStationPromotion: icon url is null");
				} else if (TextUtils.isEmpty(stationPromotion.getRewardMessage())) {
					WmLog.e(TAG, "showStationPromotion: reward message is null");
					error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "showStationPromotion: reward message is null");
				} else if (TextUtils.isEmpty(stationPromotion.getExposeMessage())) {
					WmLog.e(TAG, "showStationPromotion: expose message is null");
					error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "showStationPromotion: expose message is null");
				} else if (TextUtils.isEmpty(stationPromotion.getGameName())) {
					WmLog.e(TAG, "showStationPromotion: game name is null");
					error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "showStationPromotion: game name is null");
				} else {
					error = null;
				}
				if (error != null) {
					performCallback(callback, error);
					return;
				}
			}
		} else {
			WmLog.e(TAG, "showStationPromotion: bannerPromotionList is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "bannerPromotionList is null"));
			return;
		}
		
		// check activity lifecycle callback
		checkActivityLifeCycleCallback(activity);
		
		// Exposure is reported to the server with the promotion ids on a worker thread, next to
		// the dialog being shown; the result is not waited for.
		ThreadPoolManager.run(new Runnable() {
			// report to server
			@Override
			public void run() {
				ArrayList<Long> promotionIdList = new ArrayList<Long>();
				for (WmPromotionExpose stationPromotion : stationPromotionList) {
					promotionIdList.add(stationPromotion.getPromotionId());
				}
				PromotionService.expose(promotionIdList);
			}
		});
		
		// The dialog is tracked the same way as popup dialogs, and success is reported right after
		// show on the UI thread.
		UiThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StationListDialog stationListDialog = new StationListDialog(activity, stationPromotionList);
				stationListDialogs.add(stationListDialog);
				stationListDialog.show();
				stationListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						stationListDialogs.remove(dialogInterface);
					}
				});
				
				performCallback(callback, WmError.getSuccessResult(DOMAIN));
			}
		});
	}
	
	/**
	 * Fetches the ending popup promotion and, on success, passes it to the overload below.
	 */
	public static void showEndingPopupPromotion(final Activity activity, final WmPromotionDisplayOrientation displayOrientation, final WmEndingPopupPromotionUICallback callback) {
		WmLog.i(TAG, "showEndingPopupPromotion: " + displayOrientation);
		WmPromotionEndingPopup.getEndingPopupPromotion(new WmEndingPopupPromotionCallback() {
			
			@Override
			public void onResult(WmError error, WmPromotionEndingPopup endingPopup) {
				if (error.isSuccess()) {
					showEndingPopupPromotion(activity, endingPopup, displayOrientation, callback);
				} else {
					WmLog.e(TAG, "showEndingPopupPromotion: " + error);
					performCallback(callback, error);
				}
			}
		});
	}
	
	/**
	 * The activity, orientation, promotion and its banner info must be present; the image is
	 * optional.
	 */
	public static void showEndingPopupPromotion(final Activity activity, final WmPromotionEndingPopup endingPopupPromotion, final WmPromotionDisplayOrientation displayOrientation, final WmEndingPopupPromotionUICallback callback) {
		WmLog.i(TAG, "showEndingPopupPromotion: " + endingPopupPromotion + " : " + displayOrientation);
		
		if (activity == null) {
			WmLog.e(TAG, "showEndingPopupPromotion: activity is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "activity is null"));
			return;
		} 
		
		if (displayOrientation == null) {
			WmLog.e(TAG, "showEndingPopupPromotion: displayOrientation is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "displayOrientation is null"));
			return;
		}
		
		if (endingPopupPromotion == null) {
			WmLog.e(TAG, "showEndingPopupPromotion: endingPopupPromotion is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "endingPopupPromotion is null"));
			return;
		}
		
		if (endingPopupPromotion.getEndingBannerInfo() == null) {
			WmLog.e(TAG, "showEndingPopupPromotion: endingPopupPromotion.getEndingBannerInfo() is null");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "endingPopupPromotion.getEndingBannerInfo() is null"));
			return;
		}
		
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// An image is loaded only when the promotion id is positive and the orientation's
				// URL is set. Otherwise, or when loading fails, bitmapFinal stays null and the
				// view is still shown.
				if (endingPopupPromotion.getPromotionId() > 0 && !TextUtils.isEmpty(endingPopupPromotion.getImageUrl(displayOrientation))) {
					ResponseData responseData = PromotionImageCacheManager.getImageBitmap(activity, endingPopupPromotion.getPromotionId(), endingPopupPromotion.getImageUrl(displayOrientation));
					WmLog.d(TAG, "showEndingPopupPromotion: " + responseData);
					if (responseData.getResult().isSuccess()) {
						bitmap = (Bitmap) responseData.getResponse();
					} else {
						WmLog.e(TAG, "showEndingPopupPromotion: failed to load endingPopupPromotion image");
					}
				} else {
					WmLog.e(TAG, "showEndingPopupPromotion: endingPopupPromotion image url cannnot fonund");
				}
				
				final Bitmap bitmapFinal = bitmap;
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The duplicate check runs on the UI thread just before the view is added,
						// so if two requests overlap, the later one gets WM_ERR_INVALID_PROMOTION
						// instead of a second view.
						if (isVisibleEndingPopupView(activity)) {
							WmLog.e(TAG, "showEndingPopupPromotion: already show ending popup view");
							performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PROMOTION, "showEndingPopupPromotion: already show ending popup view"));
						} else {
							EndingPopupView.showEndingPopupView(activity, displayOrientation, endingPopupPromotion, bitmapFinal, callback);
							performCallback(callback, WmError.getSuccessResult(DOMAIN));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Removes the first content-view child tagged with the same string that
	 * isVisibleEndingPopupView looks for, ignoring case.
	 */
	public static void hideEndingPopupPromotion(Activity activity) {
		WmLog.d(TAG, "hideEndingPopupPromotion: " + activity);
		
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i=0; i<viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof String && ((String)tag).equalsIgnoreCase("weme_promotion_ui_ending_popup_container")) {
				viewGroup.removeView(child);
				WmLog.d(TAG, "hideEndingPopupPromotion: Ending Popup Promotion was removed");
				break;
			}
		}
		WmLog.d(TAG, "hideEndingPopupPromotion: nothing to hide");
		
	}
	
	
	
	/**
	 * Returns the stored millisecond value, or -1 when no string is stored. For game "g", player
	 * "p" and promotion 42 the key is "g/p/42"; a stored string that is not a number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	static final long loadCurrentMillis(Context context, String gameCode, String playerKey, long promotionId) {
		String key = buildKey(gameCode, playerKey, Long.toString(promotionId));
		
		WmLog.d(TAG, "loadCurrentMills: context:" + context + " gameCode:" + gameCode + " playerKey:" + playerKey + " promotionId:" + promotionId);
		String day = PreferenceUtil.getString(context, PREFERENCE_NAME, key);
		return !TextUtils.isEmpty(day) ? Long.parseLong(day) : -1;
	}
	
	/**
	 * Stores currentMillis as a decimal string under the same key that loadCurrentMillis reads.
	 */
	static final void saveCurrentMillis(Context context, String gameCode, String playerKey, long promotionId, long currentMillis) {
		String key = buildKey(gameCode, playerKey, Long.toString(promotionId));
		
		WmLog.d(TAG, "saveCurrentMills: context:" + context + " gameCode:" + gameCode + " playerKey:" + playerKey + " cgpromotionId:" + promotionId 
				+ " currentMills: " + currentMillis);
		PreferenceUtil.setString(context, PREFERENCE_NAME, key, Long.toString(currentMillis));
	}
	
	/**
	 * Joins the three parts with slashes; a null part is written as "null" by string
	 * concatenation.
	 */
	private static final String buildKey(String gameCode, String playerKey, String promotionId) {
		return gameCode + "/" + playerKey + "/" + promotionId;
	}
	
	/**
	 * True when any direct child of the content view carries the ending popup container tag,
	 * ignoring case; views nested deeper are not searched.
	 */
	private static final boolean isVisibleEndingPopupView(Activity activity) {
		boolean isVisible = false;
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i=0; i<viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			Object tag = child.getTag();
			if (tag != null && tag instanceof String && ((String)tag).equalsIgnoreCase("weme_promotion_ui_ending_popup_container")) {
				isVisible = true;
				break;
			}
		}
		return isVisible;
	}
	
	/**
	 * Does nothing for a null callback; otherwise onShow is delivered through UiThreadManager, for
	 * both errors and success.
	 */
	private static final void performCallback(final WmPromotionUICallback callback, final WmError error) {
		if (callback != null) {
			UiThreadManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onShow(error);
				}
			});
		}
	}
	
	/**
	 * Same delivery for the ending popup callback; only onShow is called here, never the click
	 * hooks.
	 */
	private static final void performCallback(final WmEndingPopupPromotionUICallback callback, final WmError error) {
		if (callback != null) {
			UiThreadManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onShow(error);
				}
			});
		}
	}
	
	/**
	 * Registration needs API 14, where Application.registerActivityLifecycleCallbacks first
	 * exists, and the SuppressLint covers that guarded call. Below 14 nothing is registered and
	 * the flag stays false, so each call checks again.
	 */
	@SuppressLint("NewApi") private static final void checkActivityLifeCycleCallback(Activity activity) {
		WmLog.d(TAG, "checkActivityLifeCycleCallback: " + activity + " " + Build.VERSION.SDK_INT + " " + isActivityLifecycleCallbacksRegistered);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isActivityLifecycleCallbacksRegistered) {
			activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				
				@Override
				public void onActivityStopped(Activity activity) {
				}
				
				@Override
				public void onActivityStarted(Activity activity) {
				}
				
				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
				
				@Override
				public void onActivityResumed(Activity activity) {
					WmLog.d(TAG, "onActivityResumed");
					// The promotion is refreshed on resume only while dialogs are open. The
					// dialogs' onResume runs if that refresh succeeds; if it fails, the popup
					// dialogs' flipping stopped on pause starts again.
					if (popupDialogs.size() != 0 || stationListDialogs.size() != 0) {
						WmLog.d(TAG, "refresh promotion for displayed dialog");
						
						WmPromotion.refreshPromotion(new WmPromotionCallback() {
							@Override
							public void onResult(WmError error, WmPromotion wmPromotion) {
								if (error.isSuccess()) {
									for (PopupDialog dialog : popupDialogs) {
										dialog.onResume();
									}
									for (StationListDialog dialog : stationListDialogs) {
										dialog.onResume();
									}
								} else {
									for (PopupDialog dialog : popupDialogs) {
										dialog.startFlipping();
									}
								}
							}
						});
					}
				}
				
				@Override
				public void onActivityPaused(Activity activity) {
					WmLog.d(TAG, "onActivityPaused");
					
					// Every tracked popup dialog is paused, whichever activity paused; station
					// dialogs receive no pause call.
					for (PopupDialog dialog : popupDialogs) {
						dialog.onPause();
					}
					
				}
				
				@Override
				public void onActivityDestroyed(Activity activity) {
					// A dialog still open when its activity goes is dismissed, so its dismiss
					// listener drops it from the list.
					for (PopupDialog dialog : popupDialogs) {
						// Dialogs are matched to the destroyed activity by reference through
						// getOwnerActivity.
						if (dialog.getOwnerActivity() == activity) {
							dialog.dismiss();
						}
					}
					for (StationListDialog dialog : stationListDialogs) {
						if (dialog.getOwnerActivity() == activity) {
							dialog.dismiss();
						}
					}
				}
				
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
			
			// Set only after registration succeeds, so a throwing registration leaves the flag
			// false.
			isActivityLifecycleCallbacksRegistered = true;
		}
	}
	
}
