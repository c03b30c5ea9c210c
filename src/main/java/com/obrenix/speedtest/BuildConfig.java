package com.obrenix.speedtest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrenix.speedtest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qq";
  public static final int VERSION_CODE = 1201;
  public static final String VERSION_NAME = "1.2.01";
}
