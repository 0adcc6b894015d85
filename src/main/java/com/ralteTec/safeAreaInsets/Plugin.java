/*
 * Reports the system-bar and keyboard insets of the web view to JavaScript, in density-independent
 * units. `pluginInitialize` installs an inset listener on the UI thread. Each time insets are
 * applied, the listener stores five values in shared fields, pushes them to the registered
 * callback, and then fires a `safeAreaUpdated` window event. `execute` registers that callback,
 * first releasing any earlier one, and answers at once with the current values. The callback is
 * kept open so that each later inset change reaches it.
 */
package com.ralteTec.safeAreaInsets;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ralteTec.common.JSError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
  /**
   * Only one JavaScript subscriber is held at a time; a new registration replaces it.
   */
  private CallbackContext _cbContext;
  private enum ACTIONS {
    onSafeAreaInsetsApplied
  };

  /**
   * Last measured insets in dp, written by the listener and read by sendValues; all stay 0 until
   * the first inset pass.
   */
  long left = 0, right = 0, top = 0, bottom = 0, keyboard = 0;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    ACTIONS act = ACTIONS.valueOf(action);

    switch (act) {
      case onSafeAreaInsetsApplied:
        // The previous subscriber gets a final OK result without data and with keepCallback false,
        // so its JavaScript side is released before it is replaced.
        if (_cbContext != null) {
          PluginResult res = new PluginResult(PluginResult.Status.OK);
          res.setKeepCallback(false);
          _cbContext.sendPluginResult(res);
        }
        _cbContext = callbackContext;
        // Sends the values now, so the new subscriber need not wait for the next inset change.
        sendValues();
        return true;
      default:
        String message = String.format("Method '%s' not found",action);
        JSError jsError = new JSError(message);
        callbackContext.error(jsError);
        return false;
    }
  }

  @Override
  public void pluginInitialize() {
    super.pluginInitialize();

    // Inset listeners must be attached to the view on the UI thread.
    cordova.getActivity().runOnUiThread(() -> {
      View view = webView.getView();
      ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> {
        double density = cordova.getContext().getResources().getDisplayMetrics().density;
        Insets safeArea = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Pixels are divided by density and rounded, e.g. a 72 px status bar at density 3.0 gives
        // 24.
        left = Math.round(safeArea.left / density);
        right = Math.round(safeArea.right / density);
        top = Math.round(safeArea.top / density);
        bottom = Math.round(safeArea.bottom / density);

        // The keyboard height is read only on API 30 and above; on older systems it is reported as
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Insets imeArea = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
          keyboard = Math.round(imeArea.bottom / density);
        }else
          keyboard = 0;

        sendValues();

        // The event is posted to run after the current inset pass, so the callback values have
        // been sent before the event fires.
        view.post(() -> {
          try {
            webView.loadUrl("javascript:window.dispatchEvent(new Event('safeAreaUpdated'))");
          } catch (Exception e) {
            e.printStackTrace();
          }
        });

        // Returning CONSUMED stops the insets from being passed on to child views.
        return WindowInsetsCompat.CONSUMED;
      });
    });
  }

  private void sendValues(){
    if(_cbContext == null)
      return;

    JSONObject res = new JSONObject();
    try {
      res.put("top", top);
      res.put("right", right);
      res.put("bottom", bottom);
      res.put("left", left);
      res.put("keyboard", keyboard);
    } catch (JSONException e) {
      //should never happen
      e.printStackTrace();
    }
    PluginResult cbResult = new PluginResult(PluginResult.Status.OK, res);
    // keepCallback true lets later sendValues calls reach the same JavaScript callback.
    cbResult.setKeepCallback(true);
    _cbContext.sendPluginResult(cbResult);
  }
}
