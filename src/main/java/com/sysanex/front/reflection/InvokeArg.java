/*
 * Holds one parsed call argument: its value, and whether it should be reported back as an out
 * parameter.
 */
package com.sysanex.front.reflection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvokeArg {
    private Object value;
    private boolean out;

    public InvokeArg(Object value, boolean out) {
        this.value = value;
        this.out = out;
    }

    /**
     * Element 0 is skipped and element i becomes args[i-1], so a three-element array yields two
     * arguments; each element must be a string holding a JSON object with optional value and out
     * keys.
     */
    public static InvokeArg[] fromJsonArray(JSONArray array) {
        InvokeArg[] args = new InvokeArg[Math.max(0, array.length() - 1)];
        for (int i = 1; i < array.length(); i++) {
            if (array.isNull(i)) {
                args[i - 1] = new InvokeArg(null, false);
            }
            else {
                try {
                    JSONObject operand = new JSONObject(array.getString(i));
                    Object value = operand.has("value") && !operand.isNull("value") ? operand.get("value") : null;
                    boolean out = operand.has("out") && operand.getBoolean("out");
                    args[i - 1] = new InvokeArg(value, out);
                } catch (JSONException ex) {
                    args[i - 1] = new InvokeArg(null, false);
                }
            }
        }
        return args;
    }

    public Object getValue() {
        return value;
    }

    public boolean getOut() {
        return out;
    }
}
