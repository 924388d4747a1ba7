/*
 * Shows a full-screen dialog that pages through promotion images in a ViewFlipper, with arrow
 * buttons, swipe and tap handling, a page counter and a "more" button that only some promotions
 * get. Each image view is tagged with its PromotionData, and the flipper's children stay in the
 * same order as promotionDataList, so the displayed child index also indexes the list. A Handler
 * reposts flipTask every five seconds to advance the page. Each manual navigation stops that
 * timer, changes the page, refreshes the counter and more button, then restarts the timer. The
 * owner calls onPause and onResume, where a refetch removes pages the server no longer lists.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

class PopupDialog extends Dialog implements View.OnTouchListener {
    private static final String TAG = "PopupDialog";
	/**
	 * Horizontal movement in pixels between touch down and touch up above which a gesture counts
	 * as a swipe rather than a tap.
	 */
	private static final float DEFAULT_DRAG_THRESHOLD = 20.0f;
	/**
	 * Delay in milliseconds between automatic page advances, also used as the first delay after
	 * startFlipping.
	 */
	private static final long DEFAULT_FLIP_INTERVAL = 5000L;
	/**
	 * Kept in the same order and length as the flipper's children; onRefreshPromotion removes from
	 * both so getDisplayPromotionData can index by the displayed child.
	 */
	private final List<PromotionData> promotionDataList;
	private final View contentView;
	private final ImageView leftImageView;
	private final ImageView rightImageView;
	private final TextView currentPageTextView;
	private final TextView totalPageTextView;
	private final View pageTextContainerView;
	private final ViewFlipper viewFlipper;
	private final Button moreButton;
	private final Activity activity;
	
    /**
     * X of the last ACTION_DOWN on the flipper, compared with upX on ACTION_UP to tell a swipe
     * from a tap.
     */
    private float downX;	
    private float upX;
    /**
     * Created with the constructing thread's looper, so flipTask and its view updates run on that
     * thread.
     */
    private final Handler flipHandler;
    private final Runnable flipTask;

	/**
	 * Precondition: promotionDataList must hold at least one entry, because updateMoreButton at
	 * the end of construction reads the element at the displayed index. The list is stored by
	 * reference and modified in place by onRefreshPromotion.
	 */
	PopupDialog(Activity activity, WmPromotionExpose.WmPromotionDisplayOrientation displayOrientation, List<PromotionData> promotionDataList) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        this.activity = activity;
        this.promotionDataList = promotionDataList;

        // Any orientation other than portrait uses the landscape layout.
        if (displayOrientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
        	contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_port");
        } else {
        	contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_land");
        }
        
		viewFlipper = (ViewFlipper)contentView.findViewWithTag("weme_promotion_ui_popup_image_viewflipper");
       
       	// One full-size ImageView per promotion, appended in list order; the tag is the
       	// PromotionData object itself so onRefreshPromotion can find the view again with
       	// findViewWithTag.
       	for (PromotionData promotionData : promotionDataList) {
       		ImageView imageView = new ImageView(activity);                   		
       		imageView.setImageBitmap(promotionData.getImageBitmap());
       		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
       		imageView.setTag(promotionData);
       		
       		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
       		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
       		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
       		viewFlipper.addView(imageView, layoutParams);
       		viewFlipper.setOnTouchListener(this);
       	}
 
       	leftImageView = (ImageView)contentView.findViewWithTag("weme_promotion_ui_popup_left_button");
       	rightImageView = (ImageView)contentView.findViewWithTag("weme_promotion_ui_popup_right_button");
       	currentPageTextView = (TextView)contentView.findViewWithTag("weme_promotion_ui_popup_current_page_textview");
       	totalPageTextView = (TextView)contentView.findViewWithTag("weme_promotion_ui_popup_total_page_textview");
       	pageTextContainerView = contentView.findViewWithTag("weme_promotion_ui_popup_page_container");
       	moreButton = (Button)contentView.findViewWithTag("weme_promotion_ui_popup_more_button");

        // The arrow handlers pause auto-flip first and restart it last, so the five-second timer
        // starts over from the manual change instead of firing soon after it.
        leftImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	stopFlipping();
       		  	showPrevIn();
       		  	updatePageText();
       		  	updateMoreButton();
       		  	startFlipping();
			}
        });
        
        rightImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {   
            	stopFlipping();
       		  	showNextIn();
       		  	updatePageText();
       		  	updateMoreButton();
       		  	startFlipping();
			}
        });
        
        // Sets the arrows, counter and more button for the first page before the dialog is shown.
        updatePageText();
        updateMoreButton();
       	
       	contentView.findViewWithTag("weme_promotion_ui_popup_close_button").setOnClickListener(new View.OnClickListener() {          
               @Override
               public void onClick(View view) {
               		dismiss();
               }
       	});
        
        // When no core instance exists, the today label and more button keep the text from the
        // layout.
        WmCore core = WmCore.getInstance();
        if (core != null) {
            WmCommonTypes.WmServerZone zone = core.getConfiguration().getServerZone();
            String showTodayMessage = null;
            String moreText = null;
            // The server zone picks the language of the two labels; any zone outside the first two
            // groups gets the third pair.
            if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
                showTodayMessage = "今日はこれ以上表示しない。";
                moreText = "もっと見る";

            } else if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_REAL
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA
                    || zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
                showTodayMessage = "Don't show this for today.";
                moreText = "more";

            } else {
                showTodayMessage = "오늘 하루 보지 않기";
                moreText = "상세보기";
            }

            ((TextView)contentView.findViewWithTag("weme_promotion_ui_popup_today_textview")).setText(showTodayMessage);
            moreButton.setText(moreText);
        }

       	flipHandler = new Handler();       	       	
    	// Advances one page, then reposts itself, so once started it keeps running until
    	// stopFlipping removes it. On the last page it uses showNextOut, whose showNext wraps to
    	// the first child with the opposite slide; for example, with three pages, index 2 goes to
    	// 0.
    	flipTask = new Runnable() {
    	    public void run() {
    	    	WmLog.d(TAG, "run flipTask");

            	int currentIndex = viewFlipper.getDisplayedChild();
            	int totalPage = viewFlipper.getChildCount();
            	if (currentIndex < totalPage - 1) {
            		// 오른쪽에서 들어옴.
            		showNextIn();
            	} else {
            		// 오른쪽으로 나감
                	showNextOut();
            	}
            	
            	updatePageText();
		    	updateMoreButton();
		    	
    	        flipHandler.postDelayed(flipTask, DEFAULT_FLIP_INTERVAL);
    	    }
    	};
    }	
	
	/**
	 * The content view is attached only here, and the timer first starts once the dialog is
	 * created.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	WmLog.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(contentView);
        
        startFlipping();
    }
    
	@Override
    public void dismiss() {	
		WmLog.d(TAG, "dismiss");
		stopFlipping();
		
       CheckBox todayCheckBox = (CheckBox)contentView.findViewWithTag("weme_promotion_ui_popup_today_checkbox");
       if (todayCheckBox != null && todayCheckBox.isChecked()) {
    	   for (PromotionData promotionData : promotionDataList) {
	   		   String gameCode = WmCore.getInstance().getGameId();
	   		   String playerKey = WmCore.getInstance().getPlayerKey();
	   		   long promotionId = promotionData.getPromotionExpose().getPromotionId();
	   		   long currTimeMillis = System.currentTimeMillis();
	   		   WmPromotionUI.saveCurrentMillis(activity, gameCode, playerKey, promotionId, currTimeMillis);
 	   		   WmLog.d(TAG, "This promotion can not be seen today: " + promotionId);
    	   }
       }

       super.dismiss();
	}
		
	/**
	 * Routes Back through dismiss so the today checkbox is still honoured.
	 */
	@Override
    public void onBackPressed() {
		dismiss();
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == viewFlipper) { // 스와이핑
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// start
				stopFlipping();
				
				downX = event.getX();
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
                
                float deltaX = (upX - downX);
                if (Math.abs(deltaX) > DEFAULT_DRAG_THRESHOLD) {
                	int currentIndex = viewFlipper.getDisplayedChild();
                	int totalPage = viewFlipper.getChildCount();
                	if (deltaX < 0) {
                		// 오른쪽에서 들어옴.
                		if (currentIndex < totalPage - 1) {
                    		showNextIn();
                    		updatePageText();
                    		updateMoreButton();
                		}
                	} else {
                		// 왼쪽에서 들어옴.
                		if (currentIndex > 0) {
	                		showPrevIn();
	                		updatePageText();
	                		updateMoreButton();
                		}
                	}
                     
                } else {
                	// 이미지를 클릭하면 컨텐츠를 보여준다
                	PromotionData promotionData = getDisplayPromotionData();
                	WmLog.d(TAG, "onClick: " + promotionData.getPromotionExpose());
                	promotionData.handleOnClickEvent(activity);
                }
            	
            	startFlipping();
            }
		}
		
		return true;
	}	
	
    /**
     * Dialog has no onPause of its own, so the owner must call this; it only pauses auto-flip.
     */
    public void onPause() {
    	WmLog.d(TAG, "onPause");

    	stopFlipping();
    }
    
    /**
     * On resume the promotion list is fetched again and pages the server dropped are removed. A
     * failed fetch leaves the pages as they were and starts the flipping stopped on pause again.
     */
    public void onResume() {
    	// The refetch is asynchronous; on success, onRefreshPromotion either restarts flipping or
    	// dismisses when no pages are left.
    	WmPromotion.getPromotion(new WmPromotion.WmPromotionCallback() {
			
			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				if (!result.isSuccess()) {
					WmLog.e(TAG, "Failed to refresh promotion");
					startFlipping();
					return;
				}
				
				onRefreshPromotion(promotion);
			}
		});
    }    
	
	/**
	 * Slides the next page in with the left-slide animations; showNextOut and showPrevIn use the
	 * right-slide pair instead.
	 */
	private void showNextIn() {
		WmLog.d(TAG, "Left -> Right");
		viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_in", "anim"));
		viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_out", "anim"));   
		viewFlipper.showNext();
	}
	
	private void showNextOut() {
		WmLog.d(TAG, "Left <- Right");
		viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_in", "anim"));
		viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_out", "anim"));
		viewFlipper.showNext();
	}
	
	private void showPrevIn() {
		WmLog.d(TAG, "Left <- Right");
        viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_out", "anim"));
        viewFlipper.showPrevious();
	}
	
	private void showPrevOut() {
		WmLog.d(TAG, "Left -> Right");
		viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_out", "anim"));
        viewFlipper.showPrevious();
	}	
	
	/**
	 * Removing a pending flipTask before posting keeps at most one in the queue, so repeated calls
	 * cannot make pages flip faster. Nothing is posted for a single page, and below API 14 both
	 * this and stopFlipping do nothing.
	 */
	void startFlipping() {	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
		
		WmLog.d(TAG, "startFlipping");
		if (viewFlipper.getChildCount() > 1) {
	    	flipHandler.removeCallbacks(flipTask); // 중복 방지
			flipHandler.postDelayed(flipTask, DEFAULT_FLIP_INTERVAL);
		}
	}
	
	private void stopFlipping() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
		
		WmLog.d(TAG, "stopFlipping");
		flipHandler.removeCallbacks(flipTask);
	}
	
	/**
	 * Relies on the flipper's children and promotionDataList sharing order and length.
	 */
	private PromotionData getDisplayPromotionData() {
    	int currentIndex = viewFlipper.getDisplayedChild();
    	WmLog.d(TAG, "getDisplayPromotionData: " + currentIndex);

    	return promotionDataList.get(currentIndex);
	}
    
	/**
	 * The counter is 1-based. Displayed index 1 of 3 shows "2" and "/3" with both arrows, index 0
	 * hides the left arrow, and the last index hides the right one. With one page, both arrows and
	 * the counter are hidden.
	 */
	private void updatePageText() {
    	int currentIndex = viewFlipper.getDisplayedChild();
    	int totalPage = viewFlipper.getChildCount();
    	WmLog.d(TAG, "updatePageText: " + currentIndex + " " + totalPage);
    	if (totalPage == 1) {
    		leftImageView.setVisibility(View.GONE);
    		rightImageView.setVisibility(View.GONE);
    		pageTextContainerView.setVisibility(View.GONE);
    	} else {    	
    		currentPageTextView.setText(String.format("%d", currentIndex + 1));
    		totalPageTextView.setText(String.format("/%d", totalPage));
    		if (currentIndex == 0) {
	    		leftImageView.setVisibility(View.GONE);
	    		rightImageView.setVisibility(View.VISIBLE);
    		} else if (currentIndex == totalPage - 1) {
	    		leftImageView.setVisibility(View.VISIBLE);
	    		rightImageView.setVisibility(View.GONE);
    		} else {
	    		leftImageView.setVisibility(View.VISIBLE);
	    		rightImageView.setVisibility(View.VISIBLE);
    		}	
    	}	
	}
	
	/**
	 * The more button appears only for browser-type promotions with a non-empty link. Its listener
	 * is replaced on every call, so it acts on the page displayed when this ran, and it is cleared
	 * when the button is hidden.
	 */
	private void updateMoreButton() {
		final PromotionData promotionData = getDisplayPromotionData();
		WmPromotionExpose.WmPromotionRunType type = promotionData.getPromotionExpose().getRunType();
		String url = promotionData.getPromotionExpose().getLinkUrl();
		if (type == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_BROWSER && !TextUtils.isEmpty(url)) {
	    	moreButton.setVisibility(View.VISIBLE);
	    	moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					promotionData.handleOnClickEvent(activity);
				}	    		
			});
		} else {
			moreButton.setVisibility(View.GONE);
			moreButton.setOnClickListener(null);
		}	
	}
	
    private void onRefreshPromotion(WmPromotion promotion) {
    	// 1. 가지고 있는 것들의 ID 리스트를 가져온다.
    	// 2. 새로 받아온 ID 리스트를 가져온다.
    	// 3. 가지고 있는 것들에서 새로 받아온 ID 리스트를 뺀다.
    	// 4. 3의 결과에 해당하는 프로모션을 제거한다.
    	
    	List<Long> exposedIdList = new ArrayList<Long>();
    	for (PromotionData promotionData : promotionDataList) {
    		exposedIdList.add(promotionData.getPromotionExpose().getPromotionId());
    	}
    	
    	List<WmPromotionExpose> newPopupPromotionList = promotion.getPopupExposeList();
    	List<Long> newIdList = new ArrayList<Long>();
    	for (WmPromotionExpose newPromotion : newPopupPromotionList) {
    		newIdList.add(newPromotion.getPromotionId());
    	}
    	
    	// Copied before removeAll so exposedIdList stays intact. For example, shown ids [10, 20,
    	// 30] and new ids [20, 40] leave [10, 30] to remove, and id 40 is not added as a page.
    	List<Long> remainIdList = new ArrayList<Long>(exposedIdList);
    	remainIdList.removeAll(newIdList);
    	WmLog.d(TAG, "onResume: remainIdList: " + remainIdList);
    	
    	List<PromotionData> removedPromotionDataList = new ArrayList<PromotionData>();
    	for (Long promotionId : remainIdList) {
    		for (PromotionData promotionData : promotionDataList) {
    			// The Long is unboxed for the == comparison, so ids are compared by value.
    			if (promotionId == promotionData.getPromotionExpose().getPromotionId()) {
    				WmLog.d(TAG, "onResume: this promotion will be removed: " + promotionData.getPromotionExpose());
    				removedPromotionDataList.add(promotionData);
    				break;
    			}
    		}
    	}
    	
    	// The view and its list entry are removed together, keeping the index alignment that
    	// getDisplayPromotionData depends on.
    	for (PromotionData removedPromotionData : removedPromotionDataList) {
    		View removeView = viewFlipper.findViewWithTag(removedPromotionData);
    		if (removeView == null) {
    			WmLog.e(TAG, "removeView not found");
    		}
    		viewFlipper.removeView(removeView);
    		promotionDataList.remove(removedPromotionData);

    		WmLog.d(TAG, "onResume: this promotion has been removed: " + removedPromotionData.getPromotionExpose());
    	}
    	
    	// With no pages left the dialog closes; otherwise the labels are refreshed for whichever
    	// page is now displayed and auto-flip resumes.
    	if (promotionDataList.size() == 0) {
    		dismiss();
    	} else {
    		updateMoreButton();
        	updatePageText();
        	
    		startFlipping();
    	}
    }

}
