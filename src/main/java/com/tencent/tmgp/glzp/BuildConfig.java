package com.tencent.tmgp.glzp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.glzp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.0.22.648";
}
