/*
 * Checks WmSystem's device and system queries, that NumberUtil transaction ids are distinct, and
 * WmLog's level threshold and listener list. WmLog is driven through static methods, so each
 * listener added here is removed before its test ends.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.lx.HeroesOfAtlan.Await;
import com.valdaria.weme.util.NumberUtil;

/** Device and system info, and logging control. */
@RunWith(RobolectricTestRunner.class)
public class WmSystemAndLogTest {

	@Test
	public void deviceAndSystemInfo() {
		Context context = RuntimeEnvironment.getApplication();
		String deviceKey = WmSystem.getDeviceKey(context);
		// The key must be exactly 40 lowercase hex characters. It doubles as the failure message,
		// and the next line requires the same key on a second call.
		assertTrue(deviceKey, deviceKey.matches("[0-9a-f]{40}"));
		assertEquals(deviceKey, WmSystem.getDeviceKey(context));

		String uuid = WmSystem.generateUUID(context);
		assertEquals(uuid, WmSystem.generateUUID(context));

		assertEquals(android.os.Build.VERSION.RELEASE, WmSystem.getOSVersion());
		// The major version is the text before the first dot, so "13.1" gives "13", while a
		// release with no dot is returned whole by split.
		assertEquals(WmSystem.getOSVersion().split("\\.")[0], WmSystem.getOSMajorVersion());
		assertFalse(WmSystem.isAppForeground(context));
	}

	@Test
	public void transactionIdsDifferWithinAMillisecond() {
		Set<Long> ids = new HashSet<Long>();
		// The set drops duplicates, so a size of 100 proves that every id from this tight loop
		// differed, even for calls made within one millisecond.
		for (int i = 0; i < 100; i++) {
			ids.add(NumberUtil.getTransactionId());
		}
		assertEquals(100, ids.size());
	}

	@Test
	public void loggingLevelAndListeners() {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		// Each line is recorded as "level tag message" with the level's int value, matching the
		// strings the checks below build from the WmLog constants.
		WmLog.WmLoggingEventListener listener = (level, tag, msg, tr) -> heard.add(level + " " + tag + " " + msg);
		WmLog.addLoggingEventListener(listener);
		WmLog.setLoggingLevel(WmLog.ERROR);
		assertEquals(WmLog.ERROR, WmLog.getLoggingLevel());

		// listeners hear every level, whatever the threshold
		WmLog.d("Game", "debug line");
		WmLog.e("Game", "error line");
		Await.until("both lines", () -> heard.contains(WmLog.DEBUG + " Game debug line") && heard.contains(WmLog.ERROR + " Game error line"));

		WmLog.removeLoggingEventListener(listener);
		WmLog.w("Game", "after removal");
		try {
			// One above ASSERT is out of range and must throw, and the catch confirms that the
			// rejected call left the ERROR threshold unchanged.
			WmLog.setLoggingLevel(WmLog.ASSERT + 1);
			fail("level 8 accepted");
		} catch (IllegalArgumentException expected) {
			assertEquals(WmLog.ERROR, WmLog.getLoggingLevel());
		}
		assertFalse(heard.contains(WmLog.WARN + " Game after removal"));
	}

	@Test
	public void aListenerThatRemovesItselfLeavesTheOthersListening() {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		// This is an anonymous class because inside a lambda this would be the test instance, and
		// the listener could not remove itself.
		WmLog.addLoggingEventListener(new WmLog.WmLoggingEventListener() {
			@Override
			public void onLog(int level, String tag, String msg, Throwable tr) {
				if (msg.equals("last line")) {
					WmLog.removeLoggingEventListener(this);
				}
			}
		});
		WmLog.WmLoggingEventListener listener = (level, tag, msg, tr) -> heard.add(msg);
		WmLog.addLoggingEventListener(listener);
		WmLog.e("Game", "last line");
		Await.until("the second listener", () -> heard.contains("last line"));
		WmLog.removeLoggingEventListener(listener);
	}
}
