/*
 * Launches VideoActivity with the path extra "intro" and checks that it plays res/raw/intro, and
 * that each of three events finishes it: playback completion, a tap on its SKIP label and a tap on
 * the video.
 */
package com.lx.HeroesOfAtlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private VideoActivity start() {
		Intent intent = new Intent().putExtra("path", "intro");
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent);
		// setup() takes the activity through create, start and resume, so the video view and the
		// skip label exist when a test reads them.
		return controller.setup().get();
	}

	private TextView skipLabel(VideoActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The skip label is taken as the content view's second child, so this depends on the order
		// in which VideoActivity adds its views.
		return (TextView) content.getChildAt(1);
	}

	@Test
	public void playsTheRawVideoAndClosesOnCompletion() {
		VideoActivity activity = start();
		assertEquals("android.resource://com.lx.HeroesOfAtlan/raw/intro",
				Shadows.shadowOf(activity.mVideoView).getVideoURIString());
		// the path names a video that ships in res/raw
		assertEquals(R.raw.intro, activity.getResources().getIdentifier("intro", "raw", activity.getPackageName()));
		// Invokes the completion listener that VideoActivity registered on its VideoView, as the
		// end of playback would.
		Shadows.shadowOf(activity.mVideoView).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void skipTapCloses() {
		VideoActivity activity = start();
		TextView skip = skipLabel(activity);
		assertEquals("SKIP", skip.getText().toString());
		skip.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapOnTheVideoCloses() {
		VideoActivity activity = start();
		View video = activity.findViewById(VideoActivity.VIDEO_VIEW_ID);
		video.performClick();
		assertTrue(activity.isFinishing());
	}
}
