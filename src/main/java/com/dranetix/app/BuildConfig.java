package com.dranetix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranetix.app";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SERVER = "https://server.example/";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.3";
}
