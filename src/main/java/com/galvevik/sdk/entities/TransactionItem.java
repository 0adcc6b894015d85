/*
 * Read-only view of one transaction object from the server. Each getter reads one key with a
 * fallback: identifiers and card fields fall back to null, display text to an empty string, the
 * cancel flag to false and the amount to 0. Nested objects become Card and Format wrappers. The
 * date is parsed with the shared UTC format, and EMV tags are copied into an ordered map.
 */
package com.galvevik.sdk.entities;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A transaction as the processing server keeps it.
 */
public class TransactionItem extends AbstractEntity {
    private static final long serialVersionUID = -7436571224101395330L;

    public TransactionItem(JSONObject json) {
        super(json);
    }

    /**
     * Wraps the nested Card object. Both fields are null when absent.
     */
    public static class Card extends AbstractEntity {
        private static final long serialVersionUID = 2400950016386327291L;

        public Card(JSONObject json) {
            super(json);
        }

        public String getPanMasked() {
            return getString("PanMasked", null);
        }

        public String getIin() {
            return getString("Iin", null);
        }
    }

    public String getID() {
        return getString("ID", null);
    }

    public boolean canCancel() {
        // A missing flag counts as not cancelable.
        return getBoolean("CanCancel", false);
    }

    /**
     * The currency's id, which is its PaymentController.Currency constant name, e.g. "RUB".
     */
    public String getCurrencyId() {
        return getString("CurrencyID", null);
    }

    public double getAmount() {
        // A missing amount reads as 0, which looks the same as a real zero amount.
        return getDouble("Amount", 0);
    }

    public String getCardholderName() {
        return getString("CardholderName", null);
    }

    public String getRRN() {
        return getString("RRN", null);
    }

    public Card getCard() {
        JSONObject card = getObject("Card");
        return card == null ? null : new Card(card);
    }

    /**
     * The server writes UTC times as yyyy-MM-dd'T'HH:mm:ss. Null when missing or unreadable.
     */
    public Date getDate() {
        String date = getString("Date", null);
        if (date == null) return null;
        try {
            // dateFormat() builds a new SimpleDateFormat on each call. That formatter is not
            // thread-safe, so none is shared between callers.
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public Format getFormat() {
        JSONObject format = getObject("Format");
        // Unlike getCard, this never returns null. A missing Format becomes an empty object, so
        // getAmountFormat falls back to "#,##0.00".
        return new Format(format == null ? new JSONObject() : format);
    }

    /**
     * Null when the transaction carries no EMV data.
     */
    public Map<String, String> getEMVData() {
        JSONObject emv = getObject("EMVData");
        if (emv == null) return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = emv.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is stored in its string form, in the order the JSON object yields its
            // keys.
            map.put(key, emv.optString(key));
        }
        return map;
    }

    public String getInvoice() {
        return getString("Invoice", "");
    }

    public String getOperation() {
        return getString("Operation", "");
    }

    public String getTerminalName() {
        return getString("TerminalName", "");
    }

    public String getStateDisplay() {
        return getString("StateDisplay", "");
    }

    public String getApprovalCode() {
        return getString("ApprovalCode", "");
    }
}
