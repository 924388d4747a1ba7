/*
 * Plays a raw video resource, named by the "path" extra, in full screen with a SKIP label drawn
 * over it. The video ending, a tap on the video or a tap on SKIP each finish the activity. onPause
 * stores the playback position in mStopPosition, and onResume seeks back to it, so playback
 * continues where it stopped.
 */
package com.lx.HeroesOfAtlan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	public static final int VIDEO_VIEW_ID = 1000;
	public XVideoView mVideoView;
	/**
	 * -1 means no pause has happened yet, so onResume does not seek until onPause has stored a
	 * real position.
	 */
	public int mStopPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LogUtil.LOG("VideoActivity onCreate()");
		
		Intent intent;
		String strPath;
		intent = getIntent();
        strPath = intent.getStringExtra("path");
        LogUtil.LOG("strPath = " + strPath );
		mVideoView = new XVideoView(this);
		
        setContentView(mVideoView);
		
		// The cast works because setContentView placed the view in the window's FrameLayout
		// content container.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(layoutParams);
        
        String uriPath = "android.resource://com.lx.HeroesOfAtlan/raw/" + strPath;
        Uri uri = Uri.parse(uriPath);
        mVideoView.setVideoURI(uri);
        mVideoView.requestFocus();        
        mVideoView.setId(VIDEO_VIEW_ID);
        mVideoView.setOnCompletionListener(this);        
        mVideoView.setOnClickListener(this);
        mVideoView.start();
        
        // Get Screen Size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        float den = metrics.density;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        // Pixels divided by dots per inch gives the physical size, e.g. 1080x1920 at 480 dpi gives
        // 2.25 by 4.0 inches and a diagonal of about 4.59.
        float x_inch = w / xdpi;
        float y_inch = h / ydpi;
        double display = Math.sqrt(x_inch * x_inch + y_inch * y_inch);        
              
        LogUtil.LOG("w : " + w);
        LogUtil.LOG("h : " + h);
        LogUtil.LOG("density : " + den);
        LogUtil.LOG("xdpi : " + xdpi);
        LogUtil.LOG("ydpi : " + ydpi);
        LogUtil.LOG("x_inch : " + x_inch);
        LogUtil.LOG("y_inch : " + y_inch);
        LogUtil.LOG("display : " + display);
        
        TextView skipText = new TextView(this);
		skipText.setText("SKIP");
		skipText.setGravity(Gravity.LEFT | Gravity.TOP);
		skipText.setTextColor(Color.WHITE);
		skipText.setBackgroundColor(Color.TRANSPARENT);
		// SKIP scales with the screen diagonal: 4.5 × 4.59 = 20.65, which the cast truncates to a
		// size of 20.
		skipText.setTextSize(   (int)(4.5*display)    );
		LinearLayout.LayoutParams paramSkip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		skipText.setLayoutParams(paramSkip);
		
		skipText.setOnClickListener(mClickListener);
		// addContentView layers the label over the video rather than replacing the content view
		// set above.
		mVideoView.mActivity.addContentView(skipText, skipText.getLayoutParams());
		
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoActivity.this.finish();
		}
	};
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        LogUtil.LOG("onResume");
        // Skipped on the first resume, so playback started in onCreate is not sought twice.
        if (mStopPosition != -1) {
            mVideoView.seekTo(mStopPosition);
            mVideoView.resume();
            mVideoView.start();
        }
	}
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.LOG("onPause");
		mStopPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
	}

	@Override
	public void onClick(View v) {
		// 클릭 시 종료
		LogUtil.LOG("finish");
		this.finish();
	}
	
}
