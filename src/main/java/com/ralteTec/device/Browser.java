/*
 * Opens a URL taken from the Cordova arguments in an external app and reports whether such an app
 * was available.
 */
package com.ralteTec.device;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public class Browser {

    private static final String OPEN_LINK_RESULT_KEY = "result";
    private static final String OPEN_LINK_RESULT_SUCCESS = "success";
    private static final String OPEN_LINK_RESULT_NO_BROWSER = "no-browser";

    /**
     * The URL is the first argument. The VIEW intent is started only when at least one activity
     * can handle it under MATCH_DEFAULT_ONLY; otherwise the result is {"result":"no-browser"} and
     * nothing is started.
     */
    public static JSONObject OpenLink(Activity activity, JSONArray args) throws Exception {
        var url = args.getString(0);
        var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        var jsonResult = new JSONObject();

        var packageManager = activity.getPackageManager();

        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            activity.startActivity(intent);
            jsonResult.put(OPEN_LINK_RESULT_KEY, OPEN_LINK_RESULT_SUCCESS);
        } else
            jsonResult.put(OPEN_LINK_RESULT_KEY, OPEN_LINK_RESULT_NO_BROWSER);

        return jsonResult;
    }
}
