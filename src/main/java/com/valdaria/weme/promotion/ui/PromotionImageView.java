package com.valdaria.weme.promotion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The banner's image view, inflated from the banner layouts.
 */
public class PromotionImageView extends ImageView {

	/**
	 * Layout inflation calls this (Context, AttributeSet) constructor.
	 */
	public PromotionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
