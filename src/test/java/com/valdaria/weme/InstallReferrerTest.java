/*
 * Sends INSTALL_REFERRER broadcasts to the started game and checks how the SDK keeps and uses the
 * referrer. A referrer taken from an inviter's invite link, with a track id added, makes the next
 * device login from another device post a tracking record and an invite entry to PlatformServer,
 * then clears the stored referrer. A referrer received after a first login is kept, and a
 * malformed percent encoding gives no ids.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.installreferrer.InstallReferrerReceiver;
import com.valdaria.weme.util.LocaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	/**
	 * Still URL-encoded: it decodes to "&track_id=spring_campaign", which is appended to the
	 * offer's own referrer.
	 */
	private static final String TRACK = "%26track_id%3Dspring_campaign";

	private Context context;

	@Before
	public void setUp() {
		Host.startGame();
		context = WmCore.getInstance().getContext();
	}

	/** The install as the market reports it: its referrer, still URL-encoded. */
	private void install(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Runs the receiver on the main looper before the referrer is read back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLoginSendsTheInviteAndTheTrackingPost() throws Exception {
		PlayerActions.loginDevice();
		String inviter = WmCore.getInstance().getPlayerKey();
		String copy = PlayerActions.links(PlatformServer.BASE + "/invite/" + LocaleUtil.getLanguageCode() + "/10001/aos?playerKey=" + inviter, "copy").get(0);
		String installLink = Uri.parse(copy).getQueryParameter("url");
		// The install link carries the referrer as its last part; everything after "referrer=" is
		// kept encoded for the broadcast, and decoding it and dropping "offer_id=" gives the offer
		// id the invite is filed under.
		String offerReferrer = installLink.substring(installLink.indexOf("referrer=") + "referrer=".length());
		String offerId = Uri.decode(offerReferrer).substring("offer_id=".length());
		install(offerReferrer + TRACK);
		assertEquals(offerReferrer + TRACK, InstallReferrerReceiver.getReferrerString(context));

		// Gives the device another ANDROID_ID, so the second device login comes from a different
		// device than the inviter's.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "f00dcafe12345678");
		PlayerActions.loginDevice();
		String invitee = WmCore.getInstance().getPlayerKey();
		Await.until("the tracking post", () -> PlatformServer.trackRecords().contains("atlan " + invitee + " spring_campaign"));
		Await.until("the invite", () -> PlatformServer.invitees(offerId).contains(invitee));
		assertNull(InstallReferrerReceiver.getReferrerString(context));
	}

	@Test
	public void laterLoginKeepsTheReferrer() {
		PlayerActions.loginDevice();
		install("track_id%3Dpartner_video");
		PlayerActions.loginDevice();
		assertEquals("partner_video", InstallReferrerReceiver.getTrackId(context));
	}

	@Test
	public void referrerWithAStrayPercentSignGivesNoIds() {
		install("track_id%3D50%off");
		assertNull(InstallReferrerReceiver.getTrackId(context));
		assertNull(InstallReferrerReceiver.getOfferId(context));
	}
}
