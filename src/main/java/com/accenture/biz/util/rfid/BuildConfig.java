package com.accenture.biz.util.rfid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.accenture.biz.util.rfid.newland";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "newland_";
  public static final int VERSION_CODE = 26051801;
  public static final String VERSION_NAME = "1.0.0_r26051801";
  // Field from product flavor: newland
  public static final String FLAVOR_vendor = "newland";
  public static final String FLAVOR_variation = "_";
}
