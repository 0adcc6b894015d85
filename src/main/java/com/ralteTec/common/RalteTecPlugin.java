/*
 * Base for Cordova plugins that run actions on Cordova's thread pool and ask for Android
 * permissions before an action runs. execute wraps the action's work in a RalteTecCallback, runs
 * it in the background and reports any exception through AsyncResult.Failed. checkPermissions
 * stores the pending call in fields and asks for the missing permissions.
 * onRequestPermissionResult reads those fields back and either fails the call or re-enters
 * Cordova's execute with the saved arguments.
 */
package com.ralteTec.common;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RalteTecPlugin extends CordovaPlugin {

    protected final Logger _log;

    protected RalteTecPlugin(String loggerCategory) {
        _log = Logger.get(loggerCategory);
    }

    public interface Executable {
        void exec(RalteTecCallback callback) throws Exception;
    }

    /**
     * Uses an empty error name.
     */
    protected boolean execute(String action, CallbackContext context, Executable executable) {
        return execute(action, context, executable, "");
    }

    protected boolean execute(String action, CallbackContext context, Executable executable, String errorName) {
        // Returns true at once, so Cordova treats the action as handled while the work runs later.
        // Success is logged when exec returns, and results reach JavaScript only through the
        // callback.
        cordova.getThreadPool().execute(() -> {
            try {
                executable.exec(new RalteTecCallback(action, context));
                _log.info(String.format("%s Dispatched", action));
            } catch (Exception e) {
                _log.error(String.format("%s failed", action), e);
                AsyncResult.Failed(context, errorName, e);
            }
        });

        return true;
    }

    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * These fields hold one pending call between checkPermissions and onRequestPermissionResult. A
     * second request made before the answer arrives replaces them.
     */
    private String action;
    private JSONArray args;
    private CallbackContext callbackContext;
    private String permissionDeniedErrorName;

    protected boolean checkPermissions(
            String action,
            JSONArray args,
            CallbackContext callbackContext,
            String[] permissions,
            String permissionDeniedErrorName) {

        boolean hasPermissions = true;

        // Checks every permission rather than stopping at the first missing one, so each missing
        // one is logged.
        for(var permission : permissions) {
            if (!cordova.hasPermission(permission)) {
                _log.info(String.format("Permission '%s' for action '%s' not granted", permission, action));
                hasPermissions = false;
            }
        }

        if (hasPermissions) return true;

        this.action = action;
        this.args = args;
        this.callbackContext = callbackContext;
        this.permissionDeniedErrorName = permissionDeniedErrorName;
        // Returning false tells the caller to stop; the action is retried from
        // onRequestPermissionResult.
        cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, permissions);
        _log.info("Permissions requested");

        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // The fields are copied and cleared first, so a nested checkPermissions call from the
        // retried action can store its own pending call.
        var action = this.action;
        var args = this.args;
        var callbackContext = this.callbackContext;
        var permissionDeniedErrorName = this.permissionDeniedErrorName;

        this.action = null;
        this.args = null;
        this.callbackContext = null;
        this.permissionDeniedErrorName = null;

        // The first denied permission fails the call and ends the loop. Only when every result is
        // granted does the action run again.
        for(int i = 0; i < permissions.length; ++i) {

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;

            _log.warn(String.format("Permission '%s' for action '%s' not granted", permissions[i], action));
            AsyncResult.Failed(callbackContext, permissionDeniedErrorName);

            return;
        }

        _log.info(String.format("All permissions for action '%s' granted. Call action again", action));

        execute(action, args, callbackContext);
    }
}
