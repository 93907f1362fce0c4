package com.ai.poker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.poker888.GP";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com888pokerGooglePlay";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String PRODUCT_PACKAGE = "100";
  public static final boolean LOAD_TEST_APP = false;
  public static final boolean ENABLE_LOGGING = false;
}
