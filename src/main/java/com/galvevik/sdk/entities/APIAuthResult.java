/*
 * Wraps the authentication response. isValid needs both a true Success flag and an Account object,
 * so a successful answer without an account counts as invalid.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

/**
 * The processing server's answer to the credentials.
 */
public class APIAuthResult extends AbstractEntity {
    private static final long serialVersionUID = -4519766352312367915L;

    public APIAuthResult(JSONObject json) {
        super(json);
    }

    public boolean isValid() {
        return getBoolean("Success", false) && getAccount() != null;
    }

    public Account getAccount() {
        JSONObject account = getObject("Account");
        return account == null ? null : new Account(account);
    }
}
