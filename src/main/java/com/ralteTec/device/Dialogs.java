/*
 * Shows modal native dialogs for a Cordova caller and reports the pressed button through the
 * CallbackContext. Each method builds and shows the dialog, then at once sends a kept NO_RESULT.
 * That keeps the callback open so the button listener can deliver the real answer later.
 */
package com.ralteTec.device;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.NonNull;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialogs
{
  private static final String YES_NO_RESULT_KEY = "result";

  /**
   * Builds {"result": true} or {"result": false}. A put failure is only printed, which yields an
   * empty object.
   */
  private static JSONObject YesNoResult(boolean result)
  {
    JSONObject resultObject = new JSONObject();
    try
    {
      resultObject.put(YES_NO_RESULT_KEY, result);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return resultObject;
  }

  /**
   * Reads args[0] to args[3] as the title, message, yes label and no label; a missing element
   * throws JSONException before any dialog appears.
   */
  public static void ShowYesNo(@NonNull Activity activity, @NonNull JSONArray args, @NonNull CallbackContext callbackContext) throws JSONException
  {
    String title = args.getString(0);
    String text = args.getString(1);
    String yesText = args.getString(2);
    String noText = args.getString(3);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(text);
    alertDialogBuilder.setPositiveButton(yesText, (dialog, which) -> callbackContext.success(YesNoResult(true)));
    alertDialogBuilder.setNegativeButton(noText, (dialog, which) -> callbackContext.success(YesNoResult(false)));
    // With cancelling turned off, a back press or an outside touch does not close the dialog, so
    // it ends only through one of its buttons.
    alertDialogBuilder.setCancelable(false);
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
    // Without setKeepCallback(true), Cordova would treat this first result as final and drop the
    // later success call.
    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
  }

  /**
   * Works like ShowYesNo but has one button, which reports success with no payload.
   */
  public static void ShowAlert(@NonNull Activity activity, @NonNull JSONArray args, @NonNull CallbackContext callbackContext) throws JSONException
  {
    String title = args.getString(0);
    String text = args.getString(1);
    String buttonText = args.getString(2);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(text);
    alertDialogBuilder.setPositiveButton(buttonText, (dialog, which) -> callbackContext.success());
    alertDialogBuilder.setCancelable(false);
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
  }
}
