package com.lx.HeroesOfAtlan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;

import com.valdaria.weme.WmLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The log dump goes to a file on the SD card, whose path is shown; without a card only a
 * notice is shown. LogUtil writes to the fixed /sdcard/AtlanStory/, which LogUtil makes on a test
 * host too: the test removes what was made.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
	private static final File SDCARD = new File("/sdcard");
	private static final File DUMPS = new File("/sdcard/AtlanStory");
	/**
	 * Only a /sdcard that this test created is removed afterwards; one the host already had stays.
	 */
	private boolean sdcardExisted;
	private Activity game;

	@Before
	public void startGame() {
		sdcardExisted = SDCARD.exists();
		// INFO lets the SDK start's info line into the log that the dump test looks for; @After
		// sets it back to ERROR.
		WmLog.setLoggingLevel(WmLog.INFO);
		game = Host.startGame().get();
	}

	@After
	public void removeDump() {
		WmLog.setLoggingLevel(WmLog.ERROR);
		// The latest toast holds a dump path only when a dump was made, and the prefix check keeps
		// deletion inside /sdcard/AtlanStory/.
		String path = ShadowToast.getTextOfLatestToast();
		if (path != null && path.startsWith("/sdcard/AtlanStory/")) {
			new File(path).delete();
			// File.delete removes a directory only when it is empty, so other files keep it in
			// place.
			DUMPS.delete();
		}
		if (!sdcardExisted) {
			SDCARD.delete();
		}
	}

	@Test
	public void dumpIsSavedAndItsPathShown() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The date is read on both sides of the save, so a run across midnight still passes.
		LocalDate before = LocalDate.now();
		LogUtil.saveSdcard(game);
		LocalDate after = LocalDate.now();

		String path = ShadowToast.getTextOfLatestToast();
		// Six dash-separated numbers, the first three being year, month and day.
		assertTrue(path, path.matches("/sdcard/AtlanStory/\\d+-\\d+-\\d+-\\d+-\\d+-\\d+\\.txt"));
		// named for the day it was made, its month counted from 1
		String[] name = new File(path).getName().split("-");
		LocalDate named = LocalDate.of(Integer.parseInt(name[0]), Integer.parseInt(name[1]), Integer.parseInt(name[2]));
		assertTrue(path, !named.isBefore(before) && !named.isAfter(after));
		// the stand-in logcat gives this run's log, the SDK start's among it
		assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("I/WmCore: start"));
	}

	@Test
	public void withoutStorageOnlyANoticeIsShown() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String[] before = DUMPS.list();
		LogUtil.saveSdcard(game);

		assertEquals("None SDCard.", ShadowToast.getTextOfLatestToast());
		// With no directory, list() is null both times, and assertArrayEquals accepts two nulls.
		assertArrayEquals(before, DUMPS.list());
	}
}
