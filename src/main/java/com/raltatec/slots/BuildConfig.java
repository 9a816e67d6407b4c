package com.raltatec.slots;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltatec.slots";
  public static final String BUILD_TYPE = "aab";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.4.3";
}
