/*
 * Supplies one row per station promotion to a list widget, inflating rows from a resource layout
 * and caching their child views in a ViewHolder stored as the row's tag. Each getView fills the
 * text from the promotion and sets button and description labels by server zone. It also starts an
 * asynchronous thumbnail load and binds the gift button to report a click and open the market URL.
 */
package com.valdaria.weme.promotion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.ui.imagecache.ImageLoader;
import com.valdaria.weme.util.AppUtil;
import com.valdaria.weme.util.ResourceUtil;

import java.util.List;

class StationListAdapter extends BaseAdapter {
	private String TAG = "StationListAdapter";
	private final Context context;
	private final ImageLoader imageLoader;
	private final List<WmPromotionExpose> stationPromotionList;
	
	StationListAdapter(Context ctx, List<WmPromotionExpose> stationPromotionList) {
		this.context = ctx;
		this.stationPromotionList = stationPromotionList;
		this.imageLoader = new ImageLoader(this.context);
	}
	
	@Override
	public int getCount() {
		return stationPromotionList.size();
	}

	@Override
	public Object getItem(int position) {
		return stationPromotionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are list positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled rows already carry a ViewHolder in their tag, so only new rows inflate the
		// layout and look up their children.
		if (convertView == null) {
			convertView = ResourceUtil.getLayout(context, "weme_promotion_ui_station_item", parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.icon		= (ImageView)	convertView.findViewWithTag("weme_promotion_ui_station_icon");
			viewHolder.gameName = (TextView)	convertView.findViewWithTag("weme_promotion_ui_station_game_name");
			viewHolder.exposeMessage = (TextView)	convertView.findViewWithTag("weme_promotion_ui_station_expose_message");
			viewHolder.rewardMessage = (TextView)	convertView.findViewWithTag("weme_promotion_ui_station_reward_message");
			viewHolder.description = (TextView)	convertView.findViewWithTag("weme_promotion_ui_station_reward_description");
			viewHolder.giftButton = (Button)	convertView.findViewWithTag("weme_promotion_ui_station_gift_button");

			convertView.setTag(viewHolder);
		}
		
		viewHolder = (ViewHolder)convertView.getTag();
		WmLog.d(TAG, "getView: " + position + " : " + convertView + " : " + parent + " : " + viewHolder);

        // Labels are set again for every row; without a core instance the layout's own text stays.
        WmCore core = WmCore.getInstance();
        if (core != null) {
            WmCommonTypes.WmServerZone zone = core.getConfiguration().getServerZone();
            String buttonText;
            String description;
            // The server zone picks the language of the gift button and description; any zone
            // outside the first two groups gets the third pair.
            if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
                buttonText = "受け取る。";
                description = " [インストール]";

            } else if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_REAL
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
                buttonText = "Receive";
                description = " [installation]";

            } else {
                buttonText = "선물받기";
                description = " [설치 후 로그인]";
            }
            viewHolder.giftButton.setText(buttonText);
            viewHolder.description.setText(description);
        }

		final WmPromotionExpose station =  (WmPromotionExpose) getItem(position);
		
		WmLog.d(TAG,"getView: "+station);

		// 썸네일 다운받고(태그 붙임), 설정
		imageLoader.loadThumbnailImage(
				station.getIconUrl(), viewHolder.icon, new ImageLoader.OnImageDownLoadHandler() {						
					@Override
					public void onImageDownLoadHandlerComplete(
							boolean result, String iconUrl, Bitmap downLoadThumbnailBitmap, ImageView imageView) {
						WmLog.d(TAG, "OnImageDownLoadHandlerComplete: " + result);
						// The bitmap is applied only when the load succeeded and returned one;
						// otherwise the icon keeps whatever image it already shows.
						if (downLoadThumbnailBitmap != null) {
							if(result == true) {
								imageView.setImageBitmap(downLoadThumbnailBitmap);						
							}
						}
					}
		});
		
		viewHolder.gameName.setText(station.getGameName());
		viewHolder.exposeMessage.setText(station.getExposeMessage());
		// Selecting the TextView is what lets it scroll when the layout gives it marquee
		// ellipsizing.
		viewHolder.exposeMessage.setSelected(true);
		viewHolder.rewardMessage.setText(station.getRewardMessage());
		// The listener is replaced on each bind and captures this position's station, so a
		// recycled row acts for its current item. The click is reported with the promotion id
		// before the market URL opens.
		viewHolder.giftButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				PromotionService.click(station.getPromotionId());
				AppUtil.launchViewer(context, station.getMarketUrl());
			}
		});		

		return convertView;
	}
	
    /**
     * Holds a row's child views, looked up once by tag when the row is inflated.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView	gameName;
        public TextView	exposeMessage;
        public TextView rewardMessage;
        public TextView description;
        public Button giftButton;
    }	
}
