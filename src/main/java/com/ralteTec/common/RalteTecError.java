/*
 * Represents an error as a JSONObject with a type marker, name, message, code, data, stack and
 * nested cause. Constructors without a throwable record the current thread's stack at the point of
 * construction. Throwable constructors take the throwable's class name, message and own stack, and
 * convert its cause chain into nested RalteTecError objects. All overloads end in the
 * five-argument constructor, which checks the required fields and writes every key.
 */
package com.ralteTec.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalteTecError extends JSONObject {
    private static final String OBJECT_TYPE = "RalteTecError";

    private static final String OBJECT_TYPE_KEY = "__object_type__";
    private static final String ERROR_NAME_KEY = "name";
    private static final String ERROR_MESSAGE_KEY = "message";
    private static final String ERROR_CODE_KEY = "code";
    private static final String ERROR_DATA_KEY = "data";
    private static final String ERROR_CAUSE_KEY = "cause";
    private static final String ERROR_STACK_KEY = "stack";

    private final static String DEFAULT_NAME = "Exception";

    public RalteTecError(String message) {
        this(DEFAULT_NAME, message, null, GetStack(), null);
    }

    public RalteTecError(String name, String message) {
        this(name, message, null, GetStack(), null);
    }

    public RalteTecError(String name, String message, String code) {
        this(name, message, code, GetStack(), null);
    }

    public RalteTecError(String name, String message, Throwable throwable) {
        // The throwable becomes the nested cause, while the stack is the place where this error is
        // built.
        this(name, message, null, GetStack(), new RalteTecError(throwable));
    }

    public RalteTecError(String name, String message, String code, Throwable throwable) {
        this(name, message, code, GetStack(), new RalteTecError(throwable));
    }

    public RalteTecError(RalteTecException exception) {
        // Copies the exception's code, then its data, which the main constructor had set to
        // JSONObject.NULL.
        this(exception, exception.code);
        this.setData(exception.data);
    }

    public RalteTecError(Throwable throwable) {
        this(throwable, null);
    }

    /**
     * The name is the simple class name. The cause chain is converted recursively, one nested
     * RalteTecError per cause.
     */
    public RalteTecError(Throwable throwable, String code) {
        // A null message becomes "" so that it passes the null check in the main constructor.
        this(throwable.getClass().getSimpleName(), throwable.getMessage() == null ? "" : throwable.getMessage(), code,
                GetStack(throwable), GetCause(throwable));
    }

    public RalteTecError(String name, String message, String code, JSONArray stack, RalteTecError cause) {
        if(name == null) { throw new NullPointerException("Error name not specified"); }
        if(message == null) { throw new NullPointerException("Error message name not specified"); }
        if(stack == null) { throw new NullPointerException("Error stack trace not specified"); }

        try {
            this.put(OBJECT_TYPE_KEY, OBJECT_TYPE);
            this.put(ERROR_NAME_KEY, name);
            this.put(ERROR_MESSAGE_KEY, message);
            // A null code or cause is stored as JSONObject.NULL, so these keys are present and
            // serialize as JSON null.
            this.put(ERROR_CODE_KEY, code == null ? JSONObject.NULL : code);
            this.put(ERROR_DATA_KEY, JSONObject.NULL);
            this.put(ERROR_STACK_KEY, stack);
            this.put(ERROR_CAUSE_KEY, cause == null ? JSONObject.NULL : cause);
        } catch (JSONException e) {
            // A put failure is only printed, so the object may be left with just some of its keys.
            e.printStackTrace();
        }
    }

    private static JSONArray GetStack(){
        // The captured trace also includes the frames of getStackTrace, GetStack and the
        // constructors.
        return GetStack(Thread.currentThread().getStackTrace());
    }

    private static JSONArray GetStack(Throwable throwable) {
        return GetStack(throwable.getStackTrace());
    }

    private static JSONArray GetStack(StackTraceElement[] stackTrace) {
        final JSONArray stackTraceArr = new JSONArray();
        for (StackTraceElement element : stackTrace) {
            // Each frame is stored as its toString text, for example "Cls.method(File.java:10)".
            stackTraceArr.put(element.toString());
        }
        return stackTraceArr;
    }

    private static RalteTecError GetCause(Throwable throwable) {
        final Throwable cause = throwable.getCause();
        // Recurses through the RalteTecError(Throwable) constructor, so every cause in the chain
        // becomes one more nested level.
        return cause == null ? null : new RalteTecError(cause);
    }

    public void setData(JSONObject data) {
        try {
            // Replaces any earlier data; null stores JSONObject.NULL.
            this.put(ERROR_DATA_KEY, data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
