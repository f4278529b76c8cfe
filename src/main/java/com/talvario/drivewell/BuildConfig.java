package com.talvario.drivewell;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talvario.drivewell";
  public static final String BUILD_TYPE = "prodRelease";
  public static final String FLAVOR = "dw";
  public static final int VERSION_CODE = 10467;
  public static final String VERSION_NAME = "dw-v5.4.0.0-10467-g661222d-prod";
  // Fields from build type: prodRelease
  public static final boolean BETA = false;
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_STRICTMODE = false;
  // Fields from product flavor: dw
  public static final String PACKAGE_ROOT = "";
}
