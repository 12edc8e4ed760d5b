package com.calritro.tinyshop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.calritro.tinyshop";
  public final static String BUILD_TYPE = "berbonrelease";
  public final static String FLAVOR = "";
  public final static int VERSION_CODE = 195;
  public final static String VERSION_NAME = "3.2.4";
}
