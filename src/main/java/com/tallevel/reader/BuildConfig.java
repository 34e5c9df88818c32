package com.tallevel.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tallevel.reader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27273;
  public static final String VERSION_NAME = "2.7.273w";
  public static final long ACTIVATION_CHECK_INTERVAL_MS = 5184000000L;
  public static final String AUDIO_CDN_PATTERN = "";
}
