/*
 * Serializable, chainable request data for a gift card operation. Whether it activates is fixed
 * when it is built; amount, currency, acquirer code and activation ID are set afterwards.
 */
package com.galvevik.sdk;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class contains data or gets data from user operation, which can be declined and retried
 */
public class GiftCardActivationContext implements Serializable {

	private final boolean active;
	private BigDecimal amount;
	private PaymentController.Currency currency;
	private String acquirerCode;
	private String activationId;
	
	public GiftCardActivationContext(boolean active) {
		this.active = active;
	}
	
	public boolean active() {
		return active;
	}
	
	public GiftCardActivationContext setAmount(BigDecimal amount) {
		this.amount = amount;
		return this;
	}
	
	/**
	 * A missing amount reads as zero. Once a currency is set, the amount is cut toward zero to
	 * getE() decimal places: if getE() returns 2, 12.349 becomes 12.34 and -1.239 becomes -1.23.
	 * Without a currency, the stored value comes back unchanged.
	 */
	public BigDecimal getAmount() {
		if (amount == null)
			return BigDecimal.ZERO;
		if (currency == null)
			return amount;
		return amount.setScale(currency.getE(), RoundingMode.DOWN);
	}
	
	public PaymentController.Currency getCurrency() {
		return currency;
	}
	
	public GiftCardActivationContext setCurrency(PaymentController.Currency currency) {
		this.currency = currency;
		return this;
	}
	
	public String getAcquirerCode() {
		return acquirerCode;
	}
	
	public GiftCardActivationContext setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
		return this;
	}
	
	public String getActivationId() {
		return activationId;
	}
	
	public GiftCardActivationContext setActivationId(String activationId) {
		this.activationId = activationId;
		return this;
	}
	
}
