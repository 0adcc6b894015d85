/*
 * Adapts a PaymentContext to the AbstractOperation hooks. Currency, amount, acquirer code and
 * description are read straight from the context. submit hands that context to APIClient.Payment,
 * together with the account ID, input type and reader values from the inherited getters.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;

import java.io.Serializable;

/**
 * A one-time card payment.
 */
class PaymentOperation extends AbstractOperation {

    private final PaymentContext paymentContext;

    PaymentOperation(SessionData sessionData, PaymentContext paymentContext) {
        super(sessionData);
        this.paymentContext = paymentContext;
    }

    @Override
    Serializable getOperationContext() {
        return paymentContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return paymentContext.getCurrency();
    }

    @Override
    double getAmount() {
        return paymentContext.getAmount();
    }

    @Override
    String getAcquirerCode() {
        return paymentContext.getAcquirerCode();
    }

    /**
     * A reverse takes its ERN from its context, but a one-time payment always reports 0 here.
     */
    @Override
    int getERN() {
        return 0;
    }

    @Override
    String getDescription() {
        return paymentContext.getDescription();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // Sends the whole context, not just the fields the getters above expose.
        return APIClient.Payment.submit(context, getSessionData(), getAccountID(), paymentContext, getInputType(),
                getReaderTypeString(), getReaderData(), getReaderInfo());
    }
}
