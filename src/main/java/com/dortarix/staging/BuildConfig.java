package com.dortarix.staging;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortarix.staging.rt7";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rt7";
  public static final int VERSION_CODE = 1080316112;
  public static final String VERSION_NAME = "1.8.3-rt7";
  public static final String BUILD_SHA = "c6b8ef0";
  public static final boolean IS_RELEASE_BUILD = true;
  public static final String BASE_APPLICATION_ID = "com.dortarix.staging";
}
