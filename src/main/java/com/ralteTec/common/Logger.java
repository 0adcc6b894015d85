/*
 * Forwards log lines both to Android's log and, as JSON entries, to a Cordova callback that the
 * JavaScript side keeps open. Logger.get hands out one shared instance per package name. Each
 * instance queues its entries until setCallbackContext has stored a context, then sends the whole
 * queue as one JSON array. Instance methods lock on their own logger while the static send and the
 * context swap lock on the class, so an entry is queued under one lock and handed over under the
 * other.
 */
package com.ralteTec.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {

    private static final String LOG_TAG = Logger.class.getName();
    private static final String PACKAGE_KEY = "package";
    private static final String TAG_KEY = "tag";
    private static final String MESSAGE_KEY = "message";
    private static final String DESCRIPTION_KEY = "description";

    private static final String TAG_INFO = "info";
    private static final String TAG_WARN = "warn";
    private static final String TAG_ERR = "error";

    /**
     * Shared by every logger. It is null until the JavaScript side registers a callback, and while
     * it is null all entries stay queued.
     */
    private static CallbackContext _cbContext;

    /**
     * A replaced context gets a final OK result with keepCallback off, which ends that callback on
     * the JavaScript side before the new one takes over. Queued entries are not flushed here; they
     * go out with the next log call of each logger.
     */
    public static synchronized void setCallbackContext(CallbackContext cbContext) {

        if (_cbContext != null) {
            var result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            _cbContext.sendPluginResult(result);
        }

        _cbContext = cbContext;
    }

    /**
     * keepCallback is set so the same context can receive later batches. Returns false without
     * sending when no context is registered, which tells the caller to keep its queue.
     */
    private static synchronized boolean trySendPluginResult(ArrayList<JSONObject> items) {

        if (_cbContext == null) return false;

        var array = new JSONArray();

        for(var item : items)
            array.put(item);

        var result = new PluginResult(PluginResult.Status.OK, array);
        result.setKeepCallback(true);
        _cbContext.sendPluginResult(result);

        return true;
    }

    private final ArrayList<JSONObject> _items = new ArrayList<>();
    private final String _packageName;

    /**
     * Registry behind get. Entries are never removed, so a logger and its queued entries live as
     * long as the process.
     */
    private static final HashMap<String, Logger> loggers = new HashMap<>();

    /**
     * Rejects null or empty names. A second call with the same name returns the first instance, so
     * all callers share its queue.
     */
    public static synchronized Logger get(String packageName) {

        if (packageName == null || packageName.isEmpty())
            throw new IllegalArgumentException("packageName");

        var logger = loggers.get(packageName);

        if (logger != null)
            return logger;

        logger = new Logger(packageName);
        loggers.put(packageName, logger);

        return logger;
    }

    private Logger(String packageName) {
        _packageName = packageName;
    }

    public void info(String message) {
        android.util.Log.i(_packageName, message);
        log(TAG_INFO, message, null);
    }

    /**
     * Prefixes the callback id, so "sent" from callback "42" is logged as "[42] sent". The warn
     * and error overloads that take a callback do the same.
     */
    public void info(RalteTecCallback callback, String message) {
        info(String.format("[%s] %s", callback.getId(), message));
    }

    public void warn(String message) {
        android.util.Log.w(_packageName, message);
        log(TAG_WARN, message, null);
    }

    public void warn(RalteTecCallback callback, String message) {
        warn(String.format("[%s] %s", callback.getId(), message));
    }

    public void error(String message, Throwable e) {
        android.util.Log.e(_packageName, message, e);
        // The stack trace text becomes the entry's description field.
        log(TAG_ERR, message, android.util.Log.getStackTraceString(e));
    }

    public void error(RalteTecCallback callback, String message, Throwable e) {
        error(String.format("[%s] %s", callback.getId(), message), e);
    }

    public void error(String message, String description) {
        android.util.Log.e(_packageName, String.format("%s\n%s", message, description));
        log(TAG_ERR, message, description);
    }

    public void error(RalteTecCallback callback, String message, String description) {
        error(String.format("[%s] %s", callback.getId(), message), description);
    }

    /**
     * Builds an entry such as {"package":"p","tag":"warn","message":"m"}, where putOpt leaves out
     * description when it is null. If the entry can't be built, it is dropped with a warning under
     * this class's own tag.
     */
    private synchronized void log(String tag, String message, String description) {

        var item = new JSONObject();

        try {
            item.put(PACKAGE_KEY, _packageName);
            item.put(TAG_KEY, tag);
            item.put(MESSAGE_KEY, message);
            item.putOpt(DESCRIPTION_KEY, description);
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, "Create log entry failed", e);
            return;
        }

        _items.add(item);

        trySendPluginResult();
    }

    /**
     * The queue is cleared only after a successful send, so entries logged before any context
     * exists are delivered with the first send after one is set.
     */
    private synchronized void trySendPluginResult() {
        if (_items.size() == 0) return;
        if (trySendPluginResult(_items)) _items.clear();
    }
}
