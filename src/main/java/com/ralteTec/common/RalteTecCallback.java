/*
 * Wraps a Cordova CallbackContext together with an action name. Each outcome method logs the
 * action and result, then sends the matching AsyncResult JSON through callbackContext.success,
 * including failures.
 */
package com.ralteTec.common;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class RalteTecCallback {
    private static final String LOG_TAG = "RalteTecCallbackContext";
    private static final Logger log = Logger.get(LOG_TAG);

    private final String action;
    private final CallbackContext callbackContext;

    public RalteTecCallback(String action, CallbackContext callbackContext) {
        this.action = action;
        this.callbackContext = callbackContext;
    }

    public String getId() {
        // Returns the id of the wrapped Cordova callback, which tells apart concurrent calls of
        // the same action.
        return this.callbackContext.getCallbackId();
    }

    public void success() {
        log.info(String.format("%s completed", action));

        this.callbackContext.success(AsyncResult.Success());
    }

    public void success(JSONObject result) {
        log.info(String.format("%s completed", action));

        this.callbackContext.success(AsyncResult.Success(result));
    }

    public void failed(String name) {
        log.info(String.format("%s failed: %s", action, name));

        this.callbackContext.success(AsyncResult.Failed(name));
    }

    public void failed(String name, String message) {
        log.info(String.format("%s failed: %s. %s", action, name, message));

        this.callbackContext.success(AsyncResult.Failed(name, message));
    }

    public void failed(String name, Throwable e) {
        // e must not be null; it is dereferenced for the log line before AsyncResult reads it
        // again.
        log.info(String.format("%s failed: %s. %s", action, name, e.getMessage()));

        this.callbackContext.success(AsyncResult.Failed(name, e));
    }

    public void failed(String name, String message, String stack) {
        log.info(String.format("%s failed: %s. %s", action, name, message));

        this.callbackContext.success(AsyncResult.Failed(name, message, stack));
    }
}
