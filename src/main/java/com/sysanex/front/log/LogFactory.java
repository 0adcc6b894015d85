/*
 * Hands out one Logger per non-empty package name, created on first request and cached for good;
 * synchronized so concurrent first calls share one instance.
 */
package com.sysanex.front.log;

import java.util.HashMap;

public class LogFactory {

    private static HashMap<String, Logger> loggers = new HashMap<>();

    public static synchronized Logger getInstance(String packageName) {

        if (packageName == null || packageName.isEmpty())
            throw new IllegalArgumentException("packageName");

        Logger instance = loggers.get(packageName);
        if (instance != null) {
            return instance;
        }

        instance = new Logger();
        loggers.put(packageName, instance);
        return instance;
    }
}
