/*
 * Reads one tax line, with its name, code, rate and total, from JSON, giving an empty string or 0
 * whenever a field cannot be read.
 */
package com.galvevik.sdk.entities;

import org.json.JSONObject;

public class TaxContribution extends AbstractEntity {
    private static class Consts {
        private static final String Rate = "Rate";
        private static final String Name = "Name";
        private static final String Code = "Code";
        /**
         * The total is stored under the key TotalTax, not Total.
         */
        private static final String Total = "TotalTax";
    }

    public TaxContribution(JSONObject json) {
        super(json);
    }

    /**
     * Unlike Tax, no has or isNull check is made here. Any exception from getString, including one
     * for a missing key, gives "".
     */
    public String getName() {
        try {
            return getJSON().getString(Consts.Name);
        } catch (Exception e) {
            return "";
        }
    }

    public String getCode() {
        try {
            return getJSON().getString(Consts.Code);
        } catch (Exception e) {
            return "";
        }
    }

    public double getTotal() {
        try {
            return getJSON().getDouble(Consts.Total);
        } catch (Exception e) {
            return 0;
        }
    }

    public double getRate() {
        try {
            return getJSON().getDouble(Consts.Rate);
        } catch (Exception e) {
            return 0;
        }
    }

    private static final long serialVersionUID = -6235170990003842123L;
}
