/*
 * Reads the merchant account from the authentication response. Text fields default to empty
 * strings and the ID to 0, but the currency code stays null when it is absent.
 * getAcquirersByMethods turns the nested Acquirers object into a map of acquirers for each payment
 * method.
 */
package com.galvevik.sdk.entities;

import com.galvevik.sdk.PaymentController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The merchant account the credentials belong to.
 */
public class Account extends AbstractEntity {
    private static final long serialVersionUID = 5312203547431195820L;

    public Account(JSONObject json) {
        super(json);
    }

    public int getID() {
        return getInt("ID", 0);
    }

    public String getBankName() {
        return getString("BankName", "");
    }

    public String getClientName() {
        return getString("ClientName", "");
    }

    public String getClientLegalName() {
        return getString("ClientLegalName", "");
    }

    public String getClientPhone() {
        return getString("ClientPhone", "");
    }

    public String getClientWeb() {
        return getString("ClientWeb", "");
    }

    /**
     * ISO 4217 numeric code of the account's currency, e.g. "643".
     */
    public String getCurrencyCode() {
        return getString("CurrencyCode", null);
    }

    /**
     * Acquirer code to acquirer name, per payment method. Methods this SDK doesn't know are left
     * out.
     */
    public Map<PaymentController.PaymentMethod, Map<String, String>> getAcquirersByMethods() {
        // A HashMap, so no order is kept across methods. Each method's inner LinkedHashMap keeps
        // the codes in the order the JSON object yields them.
        Map<PaymentController.PaymentMethod, Map<String, String>> result = new HashMap<>();
        JSONObject methods = getObject("Acquirers");
        // A missing Acquirers object gives an empty map, never null.
        if (methods == null) return result;
        for (Iterator<String> keys = methods.keys(); keys.hasNext(); ) {
            String method = keys.next();
            JSONObject acquirers = methods.optJSONObject(method);
            // A method whose value is not a JSON object is skipped.
            if (acquirers == null) continue;
            Map<String, String> byCode = new LinkedHashMap<>();
            for (Iterator<String> codes = acquirers.keys(); codes.hasNext(); ) {
                String code = codes.next();
                // optString writes a non-string value in its string form, so a numeric name 5
                // becomes "5".
                byCode.put(code, acquirers.optString(code));
            }
            try {
                // valueOf matches only an exact constant name, case included. Any other key
                // throws, and its already built acquirer map is dropped.
                result.put(PaymentController.PaymentMethod.valueOf(method), byCode);
            } catch (IllegalArgumentException e) {
                // not a method of this SDK
            }
        }
        return result;
    }
}
