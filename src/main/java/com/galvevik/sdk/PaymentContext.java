package com.galvevik.sdk;

import java.io.Serializable;

/**
 * A card payment: method, amount in the currency's units, currency, the caller's external id and
 * the acquirer to route it to.
 */
public class PaymentContext implements Serializable {
    private static final long serialVersionUID = -2713650394802125410L;

    private PaymentController.PaymentMethod method = PaymentController.PaymentMethod.CARD;
    private double amount;
    private PaymentController.Currency currency;
    private String description;
    private String extID;
    private String acquirerCode;

    public PaymentContext() {
    }

    public PaymentController.PaymentMethod getMethod() {
        return method;
    }

    public void setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtID() {
        return extID;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public void setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
    }
}
