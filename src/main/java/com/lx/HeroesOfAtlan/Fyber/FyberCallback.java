/*
 * Acts as the listener for virtual-currency request results, but both handlers have empty bodies,
 * so neither a delta nor an error leads to any action.
 */
package com.lx.HeroesOfAtlan.Fyber;

import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;

public class FyberCallback implements SPCurrencyServerListener {
	
    
	public void onSPCurrencyDeltaReceived(
			SPCurrencyServerSuccesfulResponse transactionResponse) {
	}

	public void onSPCurrencyServerError(
			SPCurrencyServerErrorResponse spConnectionError) {
	}

}
