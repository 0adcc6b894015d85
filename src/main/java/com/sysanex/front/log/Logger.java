/*
 * Buffers info, warn and error entries until a Cordova callback context is set, then after each
 * log call sends everything pending as one OK result that keeps the callback open.
 */
package com.sysanex.front.log;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class Logger {

    private Buffer buffer = new Buffer();
    private CallbackContext logContext;

    public void setCallbackContext(CallbackContext logContext) {
        this.logContext = logContext;
        // Flushes anything logged before a context existed.
        trySendPluginResult();
    }

    public void info(String text) {
        log("info", text, null);
    }

    public void warn(String text) {
        log("warn", text, null);
    }

    public void error(String shortMessage, Throwable e) {
        error(shortMessage, Log.getStackTraceString(e));
    }

    public void error(String shortMessage, String detailedMessage) {
        log("error", shortMessage, detailedMessage);
    }

    private void log(String type, String message, String detailedMessage) {
        buffer.enqueue(type, message, detailedMessage);
        trySendPluginResult();
    }

    private void trySendPluginResult() {
        if (logContext != null) {
            String message = buffer.dequeueAll();
            // An empty buffer drains to "[]", so nothing is sent.
            if (!message.equals("[]")) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, message);
                // Keeping the callback lets the same context receive later batches.
                result.setKeepCallback(true);
                logContext.sendPluginResult(result);
            }
        }
    }
}
