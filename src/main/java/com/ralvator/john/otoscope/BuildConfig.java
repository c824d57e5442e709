package com.ralvator.john.otoscope;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.opcom.carev2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2025052301;
  public static final String VERSION_NAME = "4.7.25052301";
}
