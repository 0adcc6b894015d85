/*
 * Writes one info line per activity lifecycle callback, giving the activity's simple class name
 * and the step, such as "Activity 'MainActivity' resumed". It logs only after being registered
 * with the Application as lifecycle callbacks.
 */
package com.ralteTec.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralteTec.common.Logger;

/**
 * Logs every lifecycle step of the app's activities under the device plugin's logger.
 */
class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    /**
     * The logger is looked up by the package name, com.ralteTec.device, not by the class.
     */
    private static final Logger LOG = Logger.get(ActivityLifecycleLogger.class.getPackage().getName());

    /**
     * The simple name drops the package, so two activities with the same class name in different
     * packages log alike.
     */
    private static void log(Activity activity, String step) {
        LOG.info(String.format("Activity '%s' %s", activity.getClass().getSimpleName(), step));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Only the step is logged; the Bundle's contents are not.
        log(activity, "saving state");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}
