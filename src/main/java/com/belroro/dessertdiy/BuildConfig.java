package com.belroro.dessertdiy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belroro.dessertdiy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3600;
  public static final String VERSION_NAME = "3.6.0.0";
}
