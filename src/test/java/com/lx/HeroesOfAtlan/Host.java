package com.lx.HeroesOfAtlan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ThreadPoolManager;

import standin.PlatformServer;

/**
 * The host's part for runs and tests: the stand-in server running, the permissions a device's system
 * defines (Robolectric's package manager knows only the app's own), apps installed beside the game,
 * and AtlanStory launched with its SDK start awaited.
 */
public final class Host {
	private static final String[] SYSTEM_PERMISSIONS = {
		"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE",
		"android.permission.ACCESS_NETWORK_STATE", "android.permission.GET_ACCOUNTS", "android.permission.WAKE_LOCK",
		"android.permission.USE_CREDENTIALS", "android.permission.VIBRATE", "android.permission.GET_TASKS",
		"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
		"com.google.android.c2dm.permission.RECEIVE" };

	/** What AtlanStory's start callback logged, "onStart: <WmError>". */
	public static volatile String startResult;
	/**
	 * The activity the last startGame launched, kept so the next call can close it first.
	 */
	private static ActivityController<AtlanStory> game;

	private Host() {
	}

	/**
	 * Runs before every launch, so each test starts from a server that is running, known
	 * permissions and an idle SDK pool.
	 */
	public static void prepare() {
		PlatformServer.start();
		for (String name : SYSTEM_PERMISSIONS) {
			PermissionInfo info = new PermissionInfo();
			info.name = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
		}
		awaitIdleSdkPool();
	}

	/**
	 * Waits until the SDK's thread pool has run what an earlier test left it: a task that runs later
	 * (a record or push call that signs in again over a dropped socket) would change this test's
	 * fresh device.
	 */
	private static void awaitIdleSdkPool() {
		ThreadPoolExecutor pool;
		try {
			// ThreadPoolManager keeps its pool in a private static field, so it is read by
			// reflection. Renaming the field breaks this lookup.
			Field field = ThreadPoolManager.class.getDeclaredField("threadPool");
			field.setAccessible(true);
			pool = (ThreadPoolExecutor) field.get(null);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the run rather than silently skipping the wait.
			throw new AssertionError(e);
		}
		// Both checks are needed: a task can be queued while none runs, or running while the queue
		// is empty.
		Await.until("the SDK's background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Puts an app on the device: an activity that views scheme:// links. */
	public static void installApp(String scheme) {
		ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/**
	 * Closes the game an earlier start left open (its onPause suspends the SDK), launches the game's
	 * activity and waits until its SDK start has answered.
	 */
	public static ActivityController<AtlanStory> startGame() {
		// Skipped on the first call and when a test has already destroyed the game itself.
		if (game != null && !game.get().isDestroyed()) {
			// Pause before stop and destroy, as the lifecycle runs; the pause suspends the SDK
			// before the next start.
			game.pause().stop().destroy();
		}
		prepare();
		// Cleared before the launch, so the wait below cannot pass on the previous start's answer.
		startResult = null;
		WmLog.WmLoggingEventListener listener = new WmLog.WmLoggingEventListener() {
			@Override
			public void onLog(int level, String tag, String msg, Throwable tr) {
				// Any log under the AtlanStory tag counts as the start's answer, which is why the
				// listener is removed once it has one.
				if ("AtlanStory".equals(tag)) {
					startResult = msg;
				}
			}
		};
		WmLog.addLoggingEventListener(listener);
		// setup() takes the activity through create, start and resume, and that begins the SDK
		// start.
		game = Robolectric.buildActivity(AtlanStory.class).setup();
		// startResult is volatile because the listener that sets it may run on another thread than
		// this wait.
		Await.until("the SDK start", () -> startResult != null);
		WmLog.removeLoggingEventListener(listener);
		return game;
	}
}
