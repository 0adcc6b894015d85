package com.sysanex.front;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sysanex.front";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final long _BUILDINFO_TIMESTAMP = 1792841781638L;
  public static final int VERSION_CODE = 2147;
  public static final String VERSION_NAME = "2.16.3";
}
