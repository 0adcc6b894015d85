/*
 * Small device helpers: one reports whether a package is installed, and the other plays the
 * default notification sound.
 */
package com.ralteTec.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPeriphery {

    private static final String IS_APP_INSTALLED_KEY = "isAppInstalled";

    /**
     * Returns {"isAppInstalled":true} when the package manager can look up the package, and false
     * when the lookup throws NameNotFoundException.
     */
    public static JSONObject isAppInstalled(Context context, String appPackage) throws JSONException {
            var jsonResult = new JSONObject();

            var pm = context.getPackageManager();
            try {
                pm.getPackageInfo(appPackage, 0);
                jsonResult.put(IS_APP_INSTALLED_KEY, true);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                jsonResult.put(IS_APP_INSTALLED_KEY, false);
            }

            return jsonResult;
    }

    /**
     * Looks up the system's default notification sound and plays it.
     */
    public static void playNotificationSound(Context context) {
        var uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        var r = RingtoneManager.getRingtone(context, uri);
        r.play();
    }
}
