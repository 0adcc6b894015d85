/*
 * Balance inquiry that reads its currency and acquirer code from a BalanceInquiryContext. It
 * refuses NFC and EMV input, so swipe is the only input type left accepted, and it submits the
 * read card data through APIClient.Balance.inquiry.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;

import java.io.Serializable;

class BalanceOperation extends AbstractOperation {

	private BalanceInquiryContext balanceInquiryContext;
	
	/**
	 * The context is kept by reference, so later changes the caller makes to it show up in
	 * getCurrency and getAcquirerCode.
	 */
	BalanceOperation( SessionData sessionData, BalanceInquiryContext transactionData) {
		super(sessionData);
		this.balanceInquiryContext = transactionData;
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
		return balanceInquiryContext;
	}
	
	@Override
	PaymentController.Currency  getCurrency() {
		return balanceInquiryContext.getCurrency();
	}
	
	@Override
	String getAcquirerCode() {
		return balanceInquiryContext.getAcquirerCode();
	}
	
	/**
	 * Returns a fixed 1, because the context carries no amount of its own.
	 */
	@Override
	double getAmount() {
		return 1d;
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
		return APIClient.Balance.inquiry(context, getSessionData(), null, getReaderTypeString(), getReaderData(),
				getReaderInfo(), getInputType(), getAcquirerCode());
	}

}
