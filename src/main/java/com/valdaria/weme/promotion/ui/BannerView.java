/*
 * Builds a promotion banner overlay from the layout matching the orientation and pins it to the
 * top or bottom of the screen according to the promotion's banner position. It then adds the
 * overlay on top of the activity's content. showBannerView finds child views by tag, sets the
 * divider lines and edge rules, and wires the image and the close button. The position read once
 * at setup is captured by both listeners, and both click paths end in closeView, which detaches
 * the whole overlay from its parent.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.ResourceUtil;

/*package*/ class BannerView {
    private static final String TAG = "BannerView";

    /*package*/ static void showBannerView(final Activity activity, WmPromotionExpose.WmPromotionDisplayOrientation orientation, final PromotionData promotionData) {
        // Declared final so the anonymous click listeners below can capture it and later remove
        // this same overlay view.
        final View contentView;
        if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_banner_port");
        } else {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_banner_land");
        }

        // This one value decides three things below: which divider line shows, which parent edge
        // the container aligns to, and whether the close button sits below or above the container.
        final WmPromotionExpose.WmPromotionBannerPosition position = promotionData.getPromotionExpose().getBannerPosition(); //promotion data
        final View container = contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner");
        if (position == WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_TOP) {
            contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.topline").setVisibility(View.GONE);
            contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.bottomline").setVisibility(View.VISIBLE);

            // Fresh params replace whatever the layout declared for the container, so it carries
            // exactly one edge rule; the width matches the parent and the height wraps the banner.
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(containerLayoutParams);
        } else {
            contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.topline").setVisibility(View.VISIBLE);
            contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.bottomline").setVisibility(View.GONE);

            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.setLayoutParams(containerLayoutParams);
        }

        // setting banner image
        final PromotionImageView bannerImageView = (PromotionImageView) contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.image");
        bannerImageView.setImageBitmap(promotionData.getImageBitmap());
        // CENTER_CROP scales the bitmap to fill the view on both axes and crops the overflow, so
        // images with a different aspect ratio still leave no empty bands.
        bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The promotion's action runs first, then the overlay is removed, so a tap on the
                // image both opens the promotion and dismisses the banner.
                promotionData.handleOnClickEvent(activity);
                BannerView.closeView(contentView, position);
            }
        });

        // setting banner close button
        View closeButton = contentView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.close");
        if (position == WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_TOP) {
            // The existing params are changed in place, which keeps the close button's size from
            // the layout and places it just outside the container: below a top banner, above a
            // bottom one.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, container.getId());
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, container.getId());
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BannerView.closeView(contentView, position);
            }
        });

        // The overlay fills the window and is added with addContentView, so it stacks over the
        // existing content instead of replacing it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(contentView, lp);
    }

    // close
    /*package*/ static void closeView(View contentView, WmPromotionExpose.WmPromotionBannerPosition position) {
        ((ViewManager) contentView.getParent()).removeView(contentView);
    }
}
