package com.galvevik.sdk.entities;

import org.json.JSONObject;

/**
 * The processing server's answer to an operation: the transaction it made, or the error that
 * stopped it (a declined transaction comes with both).
 */
public class APIPaymentActionResult extends AbstractEntity {
    private static final long serialVersionUID = 6921781540870335064L;

    public APIPaymentActionResult(JSONObject json) {
        super(json);
    }

    public boolean isValid() {
        return getBoolean("Success", false);
    }

    public int getErrorCode() {
        return getInt("ErrorCode", 0);
    }

    public String getErrorMessage() {
        return getString("ErrorMessage", "");
    }

    public TransactionItem getTransaction() {
        JSONObject transaction = getObject("Transaction");
        return transaction == null ? null : new TransactionItem(transaction);
    }

    public boolean isRequiresSignature() {
        return getBoolean("RequiresSignature", false);
    }
}
