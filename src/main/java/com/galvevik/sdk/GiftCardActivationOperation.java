/*
 * Gift card operation built on a GiftCardActivationContext. It accepts swipe input only, reads
 * currency and acquirer code from the context, and submits the active flag, amount and activation
 * ID with the read card data through APIClient.GiftCard.activate.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;

import java.io.Serializable;

public class GiftCardActivationOperation extends AbstractOperation {

	private GiftCardActivationContext activationContext;
	
	GiftCardActivationOperation(SessionData sessionData, GiftCardActivationContext data) {
		super(sessionData);
		this.activationContext = data;
	}
	
	@Override
	boolean acceptNFC() {
		return false;
	}
	
	@Override
	boolean acceptEMV() {
		return false;
	}
	
	@Override
	Serializable getOperationContext() {
		return activationContext;
	}
	
	@Override
	PaymentController.Currency  getCurrency() {
		return activationContext.getCurrency();
	}

	@Override
	double getAmount() {
		// Uses the truncated context amount only when active; otherwise submit reports and sends a
		// fixed 1.
		return activationContext.active() ? activationContext.getAmount().doubleValue() : 1d;
	}
	
	@Override
	String getAcquirerCode() {
		return activationContext.getAcquirerCode();
	}
	
	@Override
	int getERN() {
		return 0;
	}
	
	@Override
	String getDescription() {
		return null;
	}

	@Override
	APIPaymentActionResult submit(Context context) {
		return APIClient.GiftCard.activate(context, getSessionData(), null, activationContext.active(), getAmount(), getReaderTypeString(), 
				getReaderData(), getReaderInfo(), getInputType(), 
				getAcquirerCode(), activationContext.getActivationId());
	}

}
