/*
 * Collects identity and status details of the running app into one JSON object: its label, package
 * name, version name and code, the device's ANDROID_ID as "uuid", and whether battery optimization
 * applies to the app. Two private helpers read a public static long field of a class by reflection
 * and fall back to a default value.
 */
package com.ralteTec.device;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class AppInfo {

    private static final String RESULT_APP_NAME_KEY = "appName";
    private static final String RESULT_PACKAGE_NAME_KEY = "packageName";
    private static final String RESULT_VERSION_CODE_KEY = "versionCode";
    private static final String RESULT_VERSION_NAME_KEY = "versionName";
    private static final String RESULT_UUID_KEY = "uuid";

    private static final String RESULT_ENERGY_SAVING_MODE_KEY = "energySavingMode";
    private static final String RESULT_ENERGY_SAVING_MODE_VALUE_UNAVAILABLE = "unavailable";
    private static final String RESULT_ENERGY_SAVING_MODE_VALUE_ENABLED = "enabled";
    private static final String RESULT_ENERGY_SAVING_MODE_VALUE_DISABLED = "disabled";

    /**
     * Package, version and ID come from the activity, while the power service comes from the
     * context, so both are dereferenced.
     */
    public static JSONObject get(Activity activity, Context context) throws Exception {
        var packageName = activity.getPackageName();

        var pm = activity.getPackageManager();
        var pi = pm.getPackageInfo(packageName, 0);

        var appInfo = pm.getApplicationInfo(packageName, 0);
        var appName = (String)pm.getApplicationLabel(appInfo);

        var versionName = pi.versionName;

        int versionCode = pi.versionCode;

        var uuid = android.provider.Settings.Secure.getString(
                activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        String energySavingMode;

        var powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        var isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

        // An app that is exempt from battery optimization reports "disabled"; otherwise it reports
        // "enabled".
        if (isIgnoringBatteryOptimizations)
            energySavingMode = RESULT_ENERGY_SAVING_MODE_VALUE_DISABLED;
        else
            energySavingMode = RESULT_ENERGY_SAVING_MODE_VALUE_ENABLED;

        var result = new JSONObject();

        result.put(RESULT_APP_NAME_KEY, appName);
        result.put(RESULT_PACKAGE_NAME_KEY, packageName);
        result.put(RESULT_VERSION_NAME_KEY, versionName);
        result.put(RESULT_VERSION_CODE_KEY, versionCode);
        result.put(RESULT_UUID_KEY, uuid);
        result.put(RESULT_ENERGY_SAVING_MODE_KEY, energySavingMode);

        return result;
    }

    /**
     * Returns defaultValue when the class has no such public field or reading it throws
     * IllegalAccessException. The class is passed as the target object, which getLong ignores for
     * static fields.
     */
    private static long getClassFieldLong(
            Class<?> clazz, String fieldName, long defaultValue) {

        var field = getClassField(clazz, fieldName);
        if (field == null) return defaultValue;

        try {
            return field.getLong(clazz);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * getField finds only public fields, including inherited ones. A missing field is printed and
     * reported as null.
     */
    private static Field getClassField(Class<?> clazz, String fieldName) {
        try {
            return clazz.getField(fieldName);
        } catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
            return null;
        }
    }
}
