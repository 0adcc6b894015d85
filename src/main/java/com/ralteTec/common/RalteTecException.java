package com.ralteTec.common;

import org.json.JSONObject;

/**
 * Checked exception with an optional code and a mutable data object. Both are copied by
 * RalteTecError(RalteTecException).
 */
public class RalteTecException extends Exception {
    public final String code;
    public JSONObject data = null;
    public RalteTecException(String message) {
        super(message);
        this.code = null;
    }

    public RalteTecException(String message, String code) {
        super(message);
        this.code = code;
    }

    public RalteTecException(String message, String code, Throwable throwable) {
        super(message, throwable);
        this.code = code;
    }


    public RalteTecException(String message, Throwable throwable) {
        super(message, throwable);
        this.code = null;
    }
}
