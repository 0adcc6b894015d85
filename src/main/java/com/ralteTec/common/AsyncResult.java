/*
 * Builds the JSON objects returned to Cordova callers: a success object is a copy of the result
 * with "success" set to true, and a failure object holds "success" false plus name, message and
 * stack. The CallbackContext overloads wrap these builders and send both outcomes through
 * callbackContext.success, so the caller tells them apart only by the "success" key.
 */
package com.ralteTec.common;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncResult {

    private static final String LOG_TAG = "async-result-object";
    private static final Logger LOG = Logger.get(LOG_TAG);

    private static final String SUCCESS_KEY = "success";
    private static final String ERROR_NAME_KEY = "name";
    private static final String ERROR_MESSAGE_KEY = "message";
    private static final String ERROR_STACK_KEY = "stack";

    public static JSONObject Success() {
        return AsyncResult.Success(new JSONObject());
    }

    public static JSONObject Success(JSONObject result) {
        try {
            // Serializing and reparsing gives a copy, so adding the flag leaves the caller's
            // object unchanged; a "success" key already in result is overwritten with true.
            final JSONObject resultObject = new JSONObject(result.toString());
            resultObject.put(SUCCESS_KEY, true);
            return resultObject;
        } catch (JSONException e) {
            LOG.error("Building Async result success JSON failed", e);
        }
        // Reached only when building the copy throws; the empty object then has no "success" key
        // at all.
        return new JSONObject();
    }

    public static JSONObject Failed(String name) {
        return AsyncResult.Failed(name, null, null);
    }

    public static JSONObject Failed(String name, String message) {
        return AsyncResult.Failed(name, message, null);
    }

    public static JSONObject Failed(String name, Throwable e) {
        // e must not be null; a null getMessage() turns into "" in the four-argument overload.
        return AsyncResult.Failed(name, e.getMessage(), Log.getStackTraceString(e));
    }

    public static JSONObject Failed(String name, String message, String stack) {
        final JSONObject errorObject = new JSONObject();
        try {
            errorObject.put(SUCCESS_KEY, false);
            errorObject.put(ERROR_NAME_KEY, name);
            // A null message or stack is stored as "", so both keys are present in every failure
            // object.
            errorObject.put(ERROR_MESSAGE_KEY, message == null ? "" : message);
            errorObject.put(ERROR_STACK_KEY, stack == null ? "" : stack);
        } catch (JSONException e) {
            LOG.error("Building Async result failed JSON failed", e);
        }
        return errorObject;
    }

    public static void Success(final CallbackContext callbackContext) {
        callbackContext.success(AsyncResult.Success());
    }

    public static void Success(final CallbackContext callbackContext, final JSONObject result) {
        callbackContext.success(AsyncResult.Success(result));
    }

    public static void Failed(final CallbackContext callbackContext, String name) {
        // Failures are delivered through success(), not error(), so the error callback is never
        // used here.
        callbackContext.success(AsyncResult.Failed(name, null, null));
    }

    public static void Failed(final CallbackContext callbackContext, String name, String message) {
        callbackContext.success(AsyncResult.Failed(name, message, null));
    }

    public static void Failed(final CallbackContext callbackContext, String name, Throwable e) {
        callbackContext.success(AsyncResult.Failed(name, e));
    }

    public static void Failed(final CallbackContext callbackContext, String name, String message, String stack) {
        callbackContext.success(AsyncResult.Failed(name, message, stack));
    }
}
