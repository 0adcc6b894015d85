package com.galvevik.sdk;

import java.io.Serializable;

/**
 * This class contains data or gets data from user operation, which can be declined and retried
 */
class BalanceInquiryContext implements Serializable {

	/**
	 * Both fields are null until set.
	 */
	private PaymentController.Currency currency;
	private String acquirerCode;
	
	
	BalanceInquiryContext() {
		
	}
	
	BalanceInquiryContext setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
		return this;
	}
	
	PaymentController.Currency getCurrency() {
		return currency;
	}
	
	String getAcquirerCode() {
		return acquirerCode;
	}
	
	BalanceInquiryContext setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
		return this;
	}
	
}
