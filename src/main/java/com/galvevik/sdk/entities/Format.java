package com.galvevik.sdk.entities;

import org.json.JSONObject;

/**
 * How a transaction's sums are written on slips.
 */
public class Format extends AbstractEntity {
    private static final long serialVersionUID = -3072118473860195702L;

    public Format(JSONObject json) {
        super(json);
    }

    /**
     * A java.text.DecimalFormat pattern.
     */
    public String getAmountFormat() {
        return getString("AmountFormat", "#,##0.00");
    }
}
