package com.lx.HeroesOfAtlan;

import android.app.Activity;
import android.widget.VideoView;

/**
 * VideoView that keeps the Activity it was built for.
 */
public class XVideoView extends VideoView {
	/**
	 * Public so that callers can reach the activity the view was built with.
	 */
	public Activity mActivity;

	public XVideoView(Activity activity) {
		super(activity);
		mActivity = activity;
	}
}
