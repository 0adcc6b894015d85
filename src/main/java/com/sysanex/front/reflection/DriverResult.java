/*
 * Turns the outcome of a reflective driver call into one result object and writes it out as a JSON
 * string. The nested builder fills a fresh instance from one of two sources: a return value with
 * its declared return type and the collected out parameters, or an exception. toString then
 * chooses which JSON keys to write from the success flag and the stored return type. The shared
 * instance from success() carries only the success flag.
 */
package com.sysanex.front.reflection;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverResult {
    private boolean isSuccess;
    /**
     * Holds any reference-type return value; primitive returns are stored in intValue or boolValue
     * instead.
     */
    private Object result;
    private int intValue;
    private String stringValue;
    private boolean boolValue;

    private int resultCode;
    private int resultCodeExtended;
    private String detailedMessage;
    private Object[] outParams;
    /**
     * Declared return type of the invoked method; it is null for failures and for the shared
     * success instance, which limits their JSON to the status keys.
     */
    private Class<?> returnCls;

    private static DriverResult success = null;

    private DriverResult() {

    }

    /**
     * Created lazily on the first call and then handed to every caller, so callers get the same
     * object, not a separate one.
     */
    public static DriverResult success() {
        if (success == null) {
            success = new DriverResult();
            success.isSuccess = true;
        }
        return success;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess", isSuccess);
            json.put("resultCode", resultCode);
            json.put("resultCodeExtended", resultCodeExtended);
            json.put("detailedMessage", detailedMessage);
            // Value keys are written only for successful calls with a known type; a failure's JSON
            // carries just the codes and message.
            if (isSuccess && returnCls != null) {
                String typeName = returnCls.getName();
                if (typeName.equals("java.lang.String")) {
                    json.put("stringValue", result);
                }
                else if (Object.class.isAssignableFrom(returnCls)) {
                    // Every non-primitive type takes this branch, so a Vector becomes a JSON array
                    // of its elements and any other object is converted field by field.
                    if (typeName.equals("java.util.Vector")) {
                        json.put("result", JsonHelper.convertToJSONArray(((Vector) result).toArray()));
                    }
                    else {
                        json.put("result", JsonHelper.convertToJSONObject(result));
                    }
                }
                else {
                    // Only primitive types reach this switch; a void return matches no case and
                    // adds no value key.
                    switch (typeName) {
                        case "byte":
                        case "short":
                        case "int":
                        case "long":
                            json.put("intValue", intValue);
                            break;
                        case "java.lang.String":
                            json.put("stringValue", stringValue);
                            break;
                        case "boolean":
                            json.put("boolValue", boolValue);
                            break;
                    }
                }
            }
            if (isSuccess && outParams != null) {
                json.put("outParams", JsonHelper.convertToJSONArray(outParams));
            }
        }
        catch (JSONException ex) {
            // Any JSON failure yields an empty string rather than partial JSON.
            return "";
        }

        return json.toString();
    }

    public static class DriverResultBuilder implements IResultBuilder<DriverResult> {
        private static final int OPOS_E_FAILURE = 111;

        public DriverResultBuilder() {
        }

        @Override
        public DriverResult fromResult(Object result, Class<?> returnCls, Object[] outParams) {
            DriverResult r = new DriverResult();
            r.isSuccess = true;
            r.outParams = outParams;
            r.returnCls = returnCls;
            // True for every reference type, including String and arrays, so those keep the raw
            // object; only primitive and void return types fall through to the switch.
            if (Object.class.isAssignableFrom(returnCls)) {
                r.result = result;
                return r;
            }
            switch (returnCls.getName()) {
                case "byte":
                    // Masking keeps the byte unsigned: a returned -1 becomes 255.
                    r.intValue = ((Byte)result & 0xFF);
                    break;
                case "boolean":
                    r.boolValue = (Boolean)result;
                    break;
                case "int":
                case "short":
                case "long":
                    // A long is narrowed to its low 32 bits by intValue.
                    r.intValue = ((Number)result).intValue();
                    break;
                case "java.lang.String":
                    r.stringValue = (String)result;
                    break;
            }

            return r;
        }

        @Override
        public DriverResult fromException(Exception ex) {
            DriverResult r = new DriverResult();
            r.isSuccess = false;
            r.returnCls = null;

            Throwable cause = DriverException.getRootCause(ex);
            // Every failure reports the same fixed code with a zero extended code; only the
            // message differs, and it is taken from the root cause.
            r.resultCode = OPOS_E_FAILURE;
            r.resultCodeExtended = 0;
            r.detailedMessage = cause.getMessage();
            return r;
        }
    }
}
