package com.galvevik.sdk;

import com.galvevik.sdk.entities.TransactionItem;

/**
 * The outcome of a finished operation: the server's transaction (none for a deferred card attach)
 * and whether the customer has to sign for it.
 */
public class PaymentResultContext {
    private final TransactionItem transactionItem;
    private final boolean requiresSignature;

    PaymentResultContext(TransactionItem transactionItem, boolean requiresSignature) {
        this.transactionItem = transactionItem;
        this.requiresSignature = requiresSignature;
    }

    public String getTranId() {
        return transactionItem == null ? null : transactionItem.getID();
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }
}
