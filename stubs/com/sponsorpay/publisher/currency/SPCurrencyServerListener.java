/*
 * Stand-in for the SponsorPay (Fyber) ad SDK's SPCurrencyServerListener.
 */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
	void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);

	void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
