package com.quarolin.buyer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarolin.buy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50703;
  public static final String VERSION_NAME = "5.7.3";
}
