/*
 * Shows an exit-time popup over an activity, with a promotion banner and buttons for other games,
 * exit and close. showEndingPopupView inflates the layout for the orientation, wires listeners by
 * view tag, hides the other-games button when no game is recommended, and sets the button texts by
 * server zone before adding the view over the content. Every perform method first notifies the
 * optional UI callback and then does its own work. Close removes the shared contentView, exit
 * finishes the activity, a banner tap follows the popup's run type, and other-games opens a web
 * view at an address built by getOtherGamesUrl.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.serverInfo.WmServerInfo;
import com.valdaria.weme.util.AppUtil;
import com.valdaria.weme.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Map;

/*package*/ class EndingPopupView {
    private static final String TAG = "EndingPopupView";

    /*package*/ static void showEndingPopupView(final Activity activity, WmPromotionExpose.WmPromotionDisplayOrientation orientation, final WmPromotionEndingPopup endingPopup, Bitmap banner, final WmPromotionUI.WmEndingPopupPromotionUICallback callback) {
        WmLog.d(TAG, "showEndingPopupView");

        // layout
        final View contentView;
        if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_ending_popup_port");
        } else {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_ending_popup_land");
        }
        // The root view is made clickable so that taps landing outside the popup's controls are
        // consumed here and are not passed to the views underneath the full-screen overlay.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing (just for event swallow)
            }
        });

        // setting banner
        final ImageView bannerImageView = (ImageView) contentView.findViewWithTag("weme_promotion_ui_ending_popup_banner_imageview");
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBannerClick(activity, endingPopup, contentView, v, callback);
            }
        });
        // With a null bitmap the image view keeps whatever the layout gave it.
        if (banner != null) {
            bannerImageView.setImageBitmap(banner);
        }

        // setting buttons
        final Button othergamesButton = (Button) contentView.findViewWithTag("weme_promotion_ui_ending_popup_othergames_button");
        othergamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOthergameClick(activity, endingPopup, contentView, v, callback);
            }
        });

        final Button exitButton = (Button) contentView.findViewWithTag("weme_promotion_ui_ending_popup_exit_button");
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performExitClick(activity, endingPopup, contentView, v, callback);
            }
        });

        final Button closeButton = (Button) contentView.findViewWithTag("weme_promotion_ui_ending_popup_close_button");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCloseClick(activity, endingPopup, contentView, v, callback);
            }
        });

        //setting othergamesButton.
        if(EndingPopupView.isNeedToHideOtherGamesButton(endingPopup)) {
            // With no recommended game the other-games button is hidden, and the exit button loses
            // its right-edge rule and is centered, so the remaining button does not sit off to one
            // side.
            othergamesButton.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lpExitButton = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
            lpExitButton.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpExitButton.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            exitButton.setLayoutParams(lpExitButton);
        }

        // These defaults stay for any zone not matched below; the JP and CJP zones get the same
        // Japanese texts, and the US and CUS zones get the same English ones.
        String textOtherGames = "다른게임 더 보기";
        String textExit = "게임종료";
        WmCore core = WmCore.getInstance();
        // Without a core instance neither setText call runs, so the texts defined in the layout
        // are kept.
        if (core != null) {
            WmCommonTypes.WmServerZone zone = core.getConfiguration().getServerZone(); //server zone
            if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL) {
                textOtherGames = "他のゲームを見る";
                textExit = "ゲーム終了";
            } else if(zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
                textOtherGames = "他のゲームを見る";
                textExit = "ゲーム終了";
            } else if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_BETA || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_REAL) {
                textOtherGames = "More Game";
                textExit = "Quit Game";
            }  else if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
                textOtherGames = "More Game";
                textExit = "Quit Game";
            }
            othergamesButton.setText(textOtherGames);
            exitButton.setText(textExit);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added like the banner: full window, stacked over the existing content.
        activity.addContentView(contentView, lp);
    }

    private static boolean isNeedToHideOtherGamesButton(final WmPromotionEndingPopup endingPopup) {
        // True when the popup is null, its recommended game list is null, or that list is empty.
        return (endingPopup == null) ||
                (endingPopup.getRecommendGameList() == null) ||
                (endingPopup.getRecommendGameList().size() <= 0);
    }

    // action callbacks
    private static void performBannerClick(final Activity activity, final WmPromotionEndingPopup endingPopup, final View contentView, View v, final WmPromotionUI.WmEndingPopupPromotionUICallback callback) {
        WmLog.d(TAG, "performBannerClick");
        // Each handler notifies the callback before doing its own work, so the host sees the tap
        // even when endingPopup is null and nothing else happens.
        if (callback != null) {
            callback.onClickBanner();
        }

        //handle its own works
        if (endingPopup == null) {
            WmLog.d(TAG, "performBannerClick: promotion is null");
            return;
        }

        // The popup stays on screen after a banner tap; only close and exit take it away.
        EndingPopupView.handleOnClickEvent(activity, endingPopup);
    }

    private static void performOthergameClick(final Activity activity, final WmPromotionEndingPopup endingPopup, final View contentView, View v, final WmPromotionUI.WmEndingPopupPromotionUICallback callback) {
        WmLog.d(TAG, "performOthergameClick");
        if (callback != null) {
            callback.onClickOtherGames();
        }

        //handle its own works
        if (endingPopup == null) {
            WmLog.d(TAG, "performBannerClick: promotion is null");
            return;
        }

        // Trace: with game id 42 and installed recommended games 7 and 9, the path is
        // "games/42?installed=7&installed=9", which is appended to the zone's base address; with
        // none installed it ends in "?".
        final String uriToOtherGames = EndingPopupView.getOtherGamesUrl(activity, endingPopup);

        WmLog.d(TAG, "performOthergameClick: " + uriToOtherGames);
        WebViewDialog webViewDialog = new WebViewDialog(activity, uriToOtherGames, true);
        webViewDialog.show();
    }

    private static void performExitClick(final Activity activity, final WmPromotionEndingPopup endingPopup, final View contentView, View v, final WmPromotionUI.WmEndingPopupPromotionUICallback callback) {
        WmLog.d(TAG, "performExitClick");
        if (callback != null) {
            callback.onClickExit();
        }

        // The popup is not removed first; it goes away together with the finishing activity.
        activity.finish();
    }

    private static void performCloseClick(final Activity activity, final WmPromotionEndingPopup endingPopup, final View contentView, View v, final WmPromotionUI.WmEndingPopupPromotionUICallback callback) {
        WmLog.d(TAG, "performCloseClick");
        if (callback != null) {
            callback.onClickClose();
        }

        ((ViewManager) contentView.getParent()).removeView(contentView);
    }

    private static final void handleOnClickEvent(final Activity activity, final WmPromotionEndingPopup endingPopup) {
        // MARKET opens the installed app through its URL scheme and otherwise opens the market
        // link. BROWSER hands the link URL to a viewer, WEBVIEW shows it in an in-app dialog, and
        // NONE does nothing.
        final WmPromotionExpose.WmPromotionRunType runType = endingPopup.getRunType(); //run type

        WmLog.d(TAG, "handleOnClickEvent: " + runType);

        if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_MARKET) {
            if (AppUtil.isInstalled(activity, endingPopup.getUrlScheme())) { //custom scheme
                AppUtil.launchApp(activity, endingPopup.getUrlScheme());
            } else {
                AppUtil.launchViewer(activity, endingPopup.getMarketUrl()); //market link
            }
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_BROWSER) {
            AppUtil.launchViewer(activity, endingPopup.getLinkUrl());
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_WEBVIEW) {
            WebViewDialog webViewDialog = new WebViewDialog(activity, endingPopup.getLinkUrl(), false);
            webViewDialog.show();
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_NONE) {
            //nothing to do
        } else {
            // Any other value, null included, fails every comparison above and is only logged.
            WmLog.w(TAG, "handleOnClickEvent: Unknown run type: " + runType);
        }
    }

    private static final String getOtherGamesUrl(final Activity activity, final WmPromotionEndingPopup endingPopup) {
        final WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration().getServerZone(); //server zone
        // The base address comes from the server info for the current zone, and the path built
        // below adds the game id and the installed games to it.
        WmServerInfo serverInfo = WmServerInfo.getServerInfoWithServerZone(activity, serverZone);

        final StringBuilder uriSb = new StringBuilder();
        uriSb.append("games/");
        uriSb.append(WmCore.getInstance().getGameId());
        uriSb.append('?');

        ArrayList<Map<String, Object>> recommendGameList = endingPopup.getRecommendGameList(); //recommended game list
        // isFirst puts '&' only between entries, never before the first one; games whose app is
        // not installed add nothing.
        boolean isFirst = true;
        for(Map<String, Object> recommendGame : recommendGameList) {
            // The cast assumes the map holds a String or null under this key; any other type
            // throws ClassCastException.
            final String customUrlScheme = (String) recommendGame.get("customUrlScheme");
            if (AppUtil.isInstalled(activity, customUrlScheme)) {
                if (!isFirst)
                    uriSb.append('&');

                uriSb.append("installed=");
                uriSb.append(recommendGame.get("gameId")); //game id
                isFirst = false;
            }
        }

        return serverInfo.getWemeEndingPopupOtherGamesView() + uriSb.toString(); //endingPopup other games
    }

}
