package com.sysanex.front;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Cordova's part the way a Cordova app does: reads res/xml/config.xml, builds the Cordova
 * interface over an activity and the web view with its engine, and runs actions through the JS
 * bridge, handing back the plugin results each callback id receives.
 */
public final class CordovaHost {
    static final long TIMEOUT_MS = 20_000;

    /** What a callback received: status, keep-callback flag and decoded payload. */
    public static final class Result {
        public final boolean ok;
        public final int status;
        public final boolean keep;
        public final Object payload;

        Result(boolean ok, int status, boolean keep, Object payload) {
            this.ok = ok;
            this.status = status;
            this.keep = keep;
            this.payload = payload;
        }

        public JSONObject json() {
            return payload instanceof JSONObject ? (JSONObject) payload : null;
        }

        @Override
        public String toString() {
            return (ok ? "OK" : "ERROR") + (keep ? " (keep) " : " ") + payload;
        }
    }

    /** The app's activity: hands activity and permission results to Cordova, as CordovaActivity does. */
    public static class HostActivity extends AppCompatActivity {
        CordovaInterfaceImpl cordova;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            cordova.onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            try {
                cordova.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            cordova.onSaveInstanceState(outState);
            super.onSaveInstanceState(outState);
        }
    }

    public final ActivityController<HostActivity> controller;
    public final HostActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final CordovaWebViewImpl webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, List<Result>> results = new HashMap<>();
    private int nextCallback = 1;

    public CordovaHost() {
        this(null);
    }

    /** A host whose activity comes back with the state Cordova saved before the app was stopped. */
    public CordovaHost(Bundle savedState) {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Robolectric has no service-worker controller; the app's engine would ask it for one.
        parser.getPreferences().set("ResolveServiceWorkerRequests", false);
        cordova = new CordovaInterfaceImpl(activity);
        if (savedState != null) cordova.restoreInstanceState(savedState);
        activity.cordova = cordova;
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());
        activity.setContentView(webView.getView());
        idle();

        // cordova.js's bootstrap: bridge mode 0 keeps messages queued until they are retrieved.
        WebView view = (WebView) webView.getEngine().getView();
        JsPromptResult prompt = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Runs an action as cordova.exec does and returns its callback id. */
    public String exec(String service, String action, Object... args) {
        String callbackId = service + nextCallback++;
        try {
            collect(bridge.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return callbackId;
    }

    /** Waits for the first result of a callback and removes it. */
    public Result result(String callbackId) {
        return results(callbackId, 1).get(0);
    }

    /** Waits until a callback has received count results and removes them. */
    public List<Result> results(String callbackId, int count) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (received(callbackId).size() < count) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Callback " + callbackId + " got " + received(callbackId) + ", expected " + count);
            poll();
            sleep(5);
        }
        List<Result> list = received(callbackId);
        List<Result> taken = new ArrayList<>(list.subList(0, count));
        list.subList(0, count).clear();
        return taken;
    }

    /** Results received so far and not yet taken. */
    public List<Result> pending(String callbackId) {
        poll();
        return new ArrayList<>(received(callbackId));
    }

    /** Runs what is posted to the main thread and collects the results sent so far. */
    public void poll() {
        idle();
        try {
            collect(bridge.retrieveJsMessages(secret, false));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Delivers the answer to the activity's last permission request the way Android does. */
    public void answerPermissions(int[] results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "permissions"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized List<Result> received(String callbackId) {
        return results.computeIfAbsent(callbackId, k -> new ArrayList<>());
    }

    // Messages are "<length> <message>" frames; a result message is
    // "S|F<keep><status> <callbackId> <payload>".
    private void collect(String encoded) {
        int at = 0;
        while (encoded != null && at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            char kind = message.charAt(0);
            if (kind != 'S' && kind != 'F') continue;
            int idStart = message.indexOf(' ');
            int idEnd = message.indexOf(' ', idStart + 1);
            received(message.substring(idStart + 1, idEnd)).add(new Result(kind == 'S',
                    Integer.parseInt(message.substring(2, idStart)), message.charAt(1) == '1',
                    payload(message.substring(idEnd + 1))));
        }
    }

    private static Object payload(String text) {
        try {
            switch (text.isEmpty() ? 'N' : text.charAt(0)) {
                case 's': return text.substring(1);
                case 'n': return Double.parseDouble(text.substring(1));
                case 't': return true;
                case 'f': return false;
                case 'N': return null;
                default: return new JSONTokener(text).nextValue();
            }
        } catch (Exception e) {
            throw new RuntimeException(text, e);
        }
    }
}
