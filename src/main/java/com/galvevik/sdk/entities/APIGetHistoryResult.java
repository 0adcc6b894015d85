/*
 * Wraps the history response and turns its Transactions array into TransactionItem objects.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The transactions a history lookup found.
 */
public class APIGetHistoryResult extends AbstractEntity {
    private static final long serialVersionUID = 1866069130407311418L;

    public APIGetHistoryResult(JSONObject json) {
        super(json);
    }

    public ArrayList<TransactionItem> getTransactions() {
        List<TransactionItem> list = getEntityList("Transactions", TransactionItem.class);
        // getEntityList gives null when the array is missing or any element fails to build. That
        // becomes an empty list, so callers never receive null.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
