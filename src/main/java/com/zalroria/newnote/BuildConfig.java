package com.zalroria.newnote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalroria.newnote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.1.16";
  public static final String BUILD_FLAVOR = "apk";
  public static final String BUILD_DATE = "03:48 AM 21/11/2026";
}
