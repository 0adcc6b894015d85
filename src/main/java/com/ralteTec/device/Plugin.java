/*
 * Cordova plugin that maps JavaScript action names to native handlers for app data, backups,
 * files, dialogs, device and network details, and stored configuration. Most handlers refuse to
 * run until init has completed AppData.init and set _isInitialized. Long work runs on Cordova's
 * thread pool and completes the callback from there. The backup picker actions start a system
 * activity, park the callback in _ctx while keeping it open, and finish it later in
 * onActivityResult. Separately, the navigation bar color from the NavigationBarBackgroundColor
 * preference is reapplied on resume, configuration changes and an updateSystemBars message.
 */
package com.ralteTec.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.provider.Settings;
import android.webkit.WebView;

import com.ralteTec.common.JSError;
import com.ralteTec.common.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
    private static final Logger LOG = Logger.get(Plugin.class.getPackage().getName());
    private enum ACTIONS {
        init,
        log_start,
        log_stop,
        getDataDir,
        getAppInfo,
        isAppInstalled,
        notify,
        getDeviceInfo,
        getNetworkInfo,
        applyDataBackup,
        applyDataCloudBackup,
        createDataBackup,
        createDataCloudBackup,
        readFileAsBase64,
        writeBackupAsBase64,
        removeFile,
        moveBackup,
        hasData,
        resetData,
        showYesNoDialog,
        showAlert,
        openLink,
        exitApp,
        loadShellFile,
        loadDataFile,
        loadClientFile,
        openPowerSavingConfig,
        config_get,
        config_set,
        config_has,
        config_delete
    }
    /**
     * Request codes that let onActivityResult tell which of the three picker flows returned.
     */
    private static final int APPLY_BACKUP_DATA = 100;
    private static final int CREATE_BACKUP_DATA = 101;
    private static final int MOVE_BACKUP = 102;
    /**
     * Becomes true only after AppData.init succeeds, so after a failed init every guarded action
     * keeps answering "Device not initialized".
     */
    private boolean _isInitialized = false;
    /**
     * Callback of the picker flow awaiting onActivityResult; only one is held, so a later picker
     * request replaces an earlier one.
     */
    private CallbackContext _ctx = null;
    /**
     * Client data that createDataBackup saves here and onActivityResult reads when the save
     * location arrives.
     */
    private JSONObject _clientBackup = null;
    private ActivityLifecycleLogger _lifecycleLogger = null;

    // Loads and applies the native fdsan workaround on Android 10 and later
    static {
        // Both libraries are loaded before the native call because fdsanfix is bound through JNI,
        // and a missing library makes loadLibrary throw UnsatisfiedLinkError during class
        // initialization.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            System.loadLibrary("cdvfdsanfix");
            System.loadLibrary("fdsanfix");
            fdsanfix();
        }
    }

    private static native void fdsanfix();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext ctx) {
        LOG.info(String.format("Executing method '%s'", action));
        // valueOf needs the exact, case-sensitive enum constant name and throws
        // IllegalArgumentException for any other string. Each handled case returns true at once;
        // the outcome reaches JavaScript later through ctx.
        switch(ACTIONS.valueOf(action)){
            case init:
                init(ctx);
                return true;
            case log_start:
                // Logger receives this callback context, and log_stop clears it again with null;
                // neither sends a result of its own.
                Logger.setCallbackContext(ctx);
                return true;
            case log_stop:
                Logger.setCallbackContext(null);
                return true;
            case getDataDir:
                getDataDir(ctx);
                return true;
            case getAppInfo:
                getAppInfo(args, ctx);
                return true;
            case isAppInstalled:
                isAppInstalled(args, ctx);
                return true;
            case notify:
                playNotification(ctx);
                return true;
            case getDeviceInfo:
                getDeviceInfo(ctx);
                return true;
            case getNetworkInfo:
                getNetworkInfo(ctx);
                return true;
            case applyDataBackup:
                applyDataBackup(ctx);
                return true;
            case applyDataCloudBackup:
                applyDataCloudBackup(ctx, args);
                return true;
            case createDataBackup:
                createDataBackup(ctx, args);
                return true;
            case createDataCloudBackup:
                createDataCloudBackup(ctx, args);
                return true;
            case readFileAsBase64:
                readFileAsBase64(ctx, args);
                return true;
            case writeBackupAsBase64:
                writeBackupAsBase64(ctx, args);
                return true;
            case removeFile:
                removeFile(ctx, args);
                return true;
            case moveBackup:
                moveBackup(ctx, args);
                return true;
            case hasData:
                hasData(ctx);
                return true;
            case resetData:
                resetData(ctx);
                return true;
            case showYesNoDialog:
                showYesNoDialog(args, ctx);
                return true;
            case showAlert:
                showAlertDialog(args, ctx);
                return true;
            case openLink:
                openLink(args, ctx);
                return true;
            case exitApp:
                exitApp();
                return true;
            case loadShellFile:
                loadShellFile(args, ctx);
                return true;
            case loadDataFile:
                loadDataFile(args, ctx);
                return true;
            case loadClientFile:
                loadClientFile(args, ctx);
                return true;
            case openPowerSavingConfig:
                openPowerSavingConfig(ctx);
                return true;

            case config_get:
                configGet(args, ctx);
                return true;
            case config_set:
                configSet(args, ctx);
                return true;
            case config_has:
                configHas(args, ctx);
                return true;
            case config_delete:
                configDelete(args, ctx);
                return true;

            default:
                var errMsg = String.format("Method '%s' not found", action);
                LOG.error("Method not found", errMsg);
                // Returning false tells Cordova the action was not handled.
                ctx.error(new JSError(errMsg));
                return false;
        }
    }

    /**
     * Not guarded by _isInitialized because it is the step that sets it; the context is read on
     * the calling thread before the pool task starts.
     */
    private void init(CallbackContext ctx){
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                AppData.init(context);
                // The flag is set before success is sent, so JavaScript that waits for init's
                // callback can call the guarded actions immediately.
                _isInitialized = true;
                ctx.success();
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void getDataDir(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                // The directory path is sent as a plain string.
                ctx.success(AppData.getDataDir(context).getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void getAppInfo(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var activity = cordova.getActivity();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = AppInfo.get(activity, cordova.getContext());
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void isAppInstalled(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                // optString(0) yields an empty string instead of throwing when the argument is
                // missing.
                var result = AppPeriphery.isAppInstalled(context, args.optString(0));
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void playNotification(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                AppPeriphery.playNotificationSound(context);
                ctx.success();
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void getDeviceInfo(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var activity = cordova.getActivity();
        cordova.getThreadPool().execute(() -> {
            try {
                // The activity is captured before the task is queued and used from the pool
                // thread.
                var result = DeviceInfo.get(activity);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void getNetworkInfo(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var activity = cordova.getActivity();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = NetworkInfo.get(activity);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void applyDataBackup(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var intent = AppData.createSelectBackupIntent();
        // The picker result arrives in onActivityResult under APPLY_BACKUP_DATA, which completes
        // the callback stored on the next line.
        cordova.startActivityForResult(this, intent, APPLY_BACKUP_DATA);
        _ctx = ctx;

        // NO_RESULT with keepCallback keeps the JavaScript callback open so it can still receive
        // the result after the picker closes.
        var pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        ctx.sendPluginResult(pluginResult);
    }
    private void applyDataCloudBackup(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                // The cloud variant takes its backup data from args[0] as a string and needs no
                // picker, so it completes directly from the pool.
                var result = AppData.applyBackup(context, args.getString(0));
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    
    private void createDataBackup(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var intent = AppData.createSaveBackupIntent();
        cordova.startActivityForResult(this, intent, CREATE_BACKUP_DATA);
        _ctx = ctx;
        try {
            // A null args[0] stores null, and onActivityResult passes whatever value is here when
            // the save location comes back.
            _clientBackup = args.isNull(0) ? null : args.getJSONObject(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }

        var pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        ctx.sendPluginResult(pluginResult);
    }
    private void createDataCloudBackup(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                // Here the client data is read inside the task and passed straight to
                // AppData.createBackup, with no picker and no shared field.
                var clientBackup = args.isNull(0) ? null : args.getJSONObject(0);
                var result = AppData.createBackup(context, clientBackup);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void readFileAsBase64(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                // The path string and both ints are passed to Files.readFileAsBase64 in the order
                // JavaScript supplied them; a missing or non-numeric argument throws and becomes
                // an error callback.
                var result = Files.readFileAsBase64(context, args.getString(0), args.getInt(1), args.getInt(2));
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void writeBackupAsBase64(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = AppData.writeBackupAsBase64(context, args.getString(0));
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void removeFile(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                Files.removeFile(context, args.getString(0));
                ctx.success();
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void moveBackup(CallbackContext ctx, JSONArray args){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        try {
            // args[0] goes into the move intent, and the picker result arrives under MOVE_BACKUP.
            var intent = AppData.createMoveBackupIntent(args.getString(0));
            cordova.startActivityForResult(this, intent, MOVE_BACKUP);
        } catch (JSONException ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
        // The callback is stored even when building the intent failed, so it still receives the
        // NO_RESULT keep-alive below.
        _ctx = ctx;

        var pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        ctx.sendPluginResult(pluginResult);
    }
    private void hasData(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = AppData.hasData(context);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void resetData(CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = AppData.resetData(context);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    private void showYesNoDialog(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var activity = cordova.getActivity();
        try {
            // Runs on the calling thread rather than the pool, and Dialogs receives ctx so it can
            // answer once the user responds.
            Dialogs.ShowYesNo(activity, args, ctx);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }
    private void showAlertDialog(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var activity = cordova.getActivity();
        try {
            Dialogs.ShowAlert(activity, args, ctx);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }
    private void openLink(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        try {
            // The value returned by Browser.OpenLink is sent as the success result.
            ctx.success(Browser.OpenLink(cordova.getActivity(), args));
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }

    private void exitApp(){
        // Finishing the activity sends no callback result.
        cordova.getActivity().finish();
    }

    private void loadShellFile(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = Files.loadShellFile(context, args);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void loadDataFile(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = Files.loadDataFile(context, args);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }
    private void loadClientFile(JSONArray args, CallbackContext ctx){
        if(!_isInitialized){
            ctx.error("Device not initialized");
            return;
        }
        var context = cordova.getContext();
        cordova.getThreadPool().execute(() -> {
            try {
                var result = Files.loadClientFile(context, args);
                ctx.success(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                ctx.error(new JSError(ex));
            }
        });
    }

    @SuppressLint("BatteryLife")
    private void openPowerSavingConfig(CallbackContext ctx){
        Intent intent = new Intent();
        // Opens the system list of battery optimization exemptions; success is sent as soon as the
        // activity starts, not when the user returns.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        cordova.getContext().startActivity(intent);
        ctx.success();
    }

    /**
     * The config handlers skip the _isInitialized check and run on the calling thread. Config
     * builds the complete PluginResult, which is sent as is.
     */
    private void configGet(JSONArray args, CallbackContext ctx){
        var context = cordova.getContext();
        try {
            var result = Config.get(context, args);
            ctx.sendPluginResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }

    private void configSet(JSONArray args, CallbackContext ctx){
        var context = cordova.getContext();
        try {
            var result = Config.set(context, args);
            ctx.sendPluginResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }

    private void configHas(JSONArray args, CallbackContext ctx){
        var context = cordova.getContext();
        try {
            var result = Config.has(context, args);
            ctx.sendPluginResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }

    private void configDelete(JSONArray args, CallbackContext ctx){
        var context = cordova.getContext();
        try {
            var result = Config.delete(context, args);
            ctx.sendPluginResult(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(new JSError(ex));
        }
    }

    private void updateNavigationBarColor(){
        // From Android 15 on this returns early and leaves the current bar color untouched.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM){
            // The navigation bar color is not applied from Android 15 on.
            return;
        }
        Integer color = getPreferenceNavigationBarBackgroundColor();
        // With no preference or an unparsable one, the current bar color stays as it is.
        if(color == null){
            return;
        }
        // Window changes must happen on the UI thread, which is why every caller dispatches this
        // through runOnUiThread.
        cordova.getActivity().getWindow().setNavigationBarColor(color);
    }
    private Integer getPreferenceNavigationBarBackgroundColor(){
        String colorHex = preferences.getString("NavigationBarBackgroundColor", null);
        return parseColorFromString(colorHex);
    }
    private Integer parseColorFromString(String colorHex){
        if (colorHex == null || colorHex.isEmpty()) {
            return null;
        }
        try {
            // Six-digit values get full alpha, so "#FF0000" yields 0xFFFF0000; a malformed string
            // throws IllegalArgumentException and gives null after logging.
            return Color.parseColor(colorHex);
        } catch (IllegalArgumentException e) {
            LOG.info("Invalid color hex code. Valid format: #RRGGBB or #AARRGGBB");
        }
        return null;
    }

    @Override
    public void pluginInitialize() {
        // WebView settings must be changed on the view's own thread, so they are posted to it
        // rather than set here.
        var view = (WebView)webView.getEngine().getView();
        view.post(() -> {
            view.getSettings().setAllowFileAccess(true);
            view.getSettings().setAllowContentAccess(true);
            view.getSettings().setAllowFileAccessFromFileURLs(true);
        });
        _lifecycleLogger = new ActivityLifecycleLogger();
        // Registering on the Application means the logger receives callbacks for every activity of
        // the app, not just Cordova's.
        cordova.getActivity().getApplication().registerActivityLifecycleCallbacks(_lifecycleLogger);
    }

    @Override
    public void onDestroy() {
        // Released with the activity, so a re-created activity's plugin does not add a second one.
        cordova.getActivity().getApplication().unregisterActivityLifecycleCallbacks(_lifecycleLogger);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cordova.getActivity().runOnUiThread(this::updateNavigationBarColor);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        cordova.getActivity().runOnUiThread(this::updateNavigationBarColor);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only updateSystemBars is acted on; every message gets null back.
        if(id.equals("updateSystemBars")){
            cordova.getActivity().runOnUiThread(this::updateNavigationBarColor);
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The callback is copied to a local first because _ctx is cleared before the pool task
        // runs, and the lambda still needs it.
        CallbackContext ctx = _ctx;
        if(ctx == null) return;
        // Request codes other than these three leave _ctx untouched.
        switch (requestCode){
            case APPLY_BACKUP_DATA:
            case CREATE_BACKUP_DATA:
            case MOVE_BACKUP:
                var context = cordova.getContext();
                // Cleared on the UI thread before the background work, so a new picker request can
                // store its own callback while this one finishes.
                _ctx = null;
                cordova.getThreadPool().execute(() -> {
                    try {
                        switch (requestCode){
                            case APPLY_BACKUP_DATA:
                                // resultCode is not checked here; the returned intent is passed on
                                // to AppData as is.
                                ctx.success(AppData.applyBackup(context, intent));
                                break;
                            case CREATE_BACKUP_DATA:
                                // _clientBackup is read when this task runs, so it holds whatever
                                // the latest createDataBackup stored.
                                ctx.success(AppData.createBackup(context, intent, _clientBackup));
                                break;
                            case MOVE_BACKUP:
                                AppData.moveBackup(context,intent);
                                ctx.success();
                                break;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        ctx.error(new JSError(ex));
                    }
                });
                break;
        }
    }
}
