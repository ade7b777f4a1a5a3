package com.velnevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velnevan.app";
  public static final String BUILD_TYPE = "debug";
  public static final String CK_BASE_URL = "https://api.example";
  public static final String VERSION_NAME = "3.5.0";
  public static final int VERSION_CODE = 8;
}
