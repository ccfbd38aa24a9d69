package com.rallanor.android.ihubmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallanor.android.ihubmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "1.53.4723";
}
