/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.lorlerel.zombieroad;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lorlerel.zombieroad";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.8.1-debug";
}
