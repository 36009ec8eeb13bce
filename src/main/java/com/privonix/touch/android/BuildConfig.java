package com.privonix.touch.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privonix.touch.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.1.19";
}
