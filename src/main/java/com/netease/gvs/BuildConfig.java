package com.netease.gvs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.gvs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sdc";
  public static final int VERSION_CODE = 20150603;
  public static final String VERSION_NAME = "1.0.1";
}
