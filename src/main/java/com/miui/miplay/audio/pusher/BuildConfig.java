package com.miui.miplay.audio.pusher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.miui.miplay.audio.pusher";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final String BUILD_TIME = "202108141417";
  public static final String COMMIT = "6df117b";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.0.1";
}
