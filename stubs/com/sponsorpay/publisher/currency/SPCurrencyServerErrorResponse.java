/*
 * Stand-in for the SponsorPay (Fyber) ad SDK's SPCurrencyServerErrorResponse.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {

	SPCurrencyServerErrorResponse() {
	}
}
