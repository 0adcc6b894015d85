/*
 * Exposes a tax's rate, name and code from JSON, substituting 0 or an empty string when a field is
 * missing or malformed.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class Tax extends AbstractEntity {
    private static class Consts {
        private static final String Rate = "Rate";
        private static final String Name = "Name";
        private static final String Code = "Code";
    }

    public Tax(JSONObject json) {
        super(json);
    }

    /**
     * Any failure, including a missing Rate key, yields 0, so a zero rate and an absent one look
     * the same.
     */
    public double getRate() {
        try {
            return getJSON().getDouble(Consts.Rate);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getName() {
        try {
            // Checking has and isNull first means a missing or JSON-null Name returns the empty
            // default without calling getString.
            if (getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name))
                return getJSON().getString(Consts.Name);
        } catch (Exception e) {
        }
        return "";
    }

    public String getCode() {
        try {
            if (getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code))
                return getJSON().getString(Consts.Code);
        } catch (Exception e) {
        }
        return "";
    }

    private static final long serialVersionUID = 1524857794529088922L;
}
