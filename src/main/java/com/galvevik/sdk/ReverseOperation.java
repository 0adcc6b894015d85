/*
 * Maps a ReversePaymentContext onto the AbstractOperation hooks. requireReader is true only for
 * RETURN, so a cancel is submitted with no card read. The context decides NFC, chip and swipe
 * separately through the three accept methods. A chip read runs as a REFUND transaction, and
 * submit passes the context and reader data to APIClient.Reverse.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.APIPaymentActionResult;
import com.galvevik.sdk.hardware.reader.IReaderHandler;

import java.io.Serializable;

/**
 * Cancel or return of an earlier transaction. A cancel needs no card; a return reads the card with
 * the input methods the context allows.
 */
class ReverseOperation extends AbstractOperation {

    private final ReversePaymentContext reverseContext;

    ReverseOperation(SessionData sessionData, ReversePaymentContext reverseContext) {
        super(sessionData);
        this.reverseContext = reverseContext;
    }

    @Override
    boolean requireReader() {
        // A cancel answers false here, so no reader is required for it.
        return reverseContext.getAction() == PaymentController.ReverseAction.RETURN;
    }

    @Override
    boolean acceptNFC() {
        return reverseContext.useCardInputMethod(PaymentController.CardInputMethod.NFC);
    }

    @Override
    boolean acceptEMV() {
        return reverseContext.useCardInputMethod(PaymentController.CardInputMethod.CHIP);
    }

    @Override
    boolean acceptSwipe() {
        return reverseContext.useCardInputMethod(PaymentController.CardInputMethod.SWIPE);
    }

    @Override
    IReaderHandler.TransactionType getChipTransactionType() {
        // A chip read for a return runs as a refund rather than a sale.
        return IReaderHandler.TransactionType.REFUND;
    }

    @Override
    Serializable getOperationContext() {
        return reverseContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return reverseContext.getCurrency();
    }

    @Override
    double getAmount() {
        // A cancel may have no return amount. That null becomes 0, because unboxing it would throw
        // NullPointerException.
        Double amount = reverseContext.getReturnAmount();
        return amount == null ? 0 : amount;
    }

    @Override
    String getAcquirerCode() {
        return reverseContext.getAcquirerCode();
    }

    @Override
    int getERN() {
        // Taken from the context, whereas PaymentOperation reports 0.
        return reverseContext.getErn();
    }

    @Override
    String getDescription() {
        // A reverse sends no description of its own.
        return null;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        return APIClient.Reverse.submit(context, getSessionData(), reverseContext, getInputType(),
                getReaderTypeString(), getReaderData(), getReaderInfo());
    }
}
