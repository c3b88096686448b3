package com.gartevo.truthandlife;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gartevo.truthandlife";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 893;
  public static final String VERSION_NAME = "13.1.15";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
