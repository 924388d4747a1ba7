/*
 * Stand-in for the SponsorPay (Fyber) ad SDK's currency request: asks the currency server
 * stand-in, SPCurrencyServer, for the coins earned since the last request and answers the
 * listener on the main looper.
 */
package com.sponsorpay.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServer;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

public class SponsorPayPublisher {

	public static void requestNewCoins(Context context, final SPCurrencyServerListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				SPCurrencyServer.requestDelta(listener);
			}
		});
	}
}
