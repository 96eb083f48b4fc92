package com.galmenex.faisuite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galmenex.fairemote.unreal";
  public static final String FLAVOR = "unreal";
  public static final boolean FAI_CONTROL_ENABLED = false;
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;
  public static final String BUILD_TYPE = "release";
  public static final String FAI_PROFILE = "remote";
  public static final String FAI_PRODUCT_ID = "fai-unreal";
  public static final String FAI_PRODUCT_NAME = "fAI Remote for Unreal";
  public static final String FAI_PRODUCT_TAGLINE = "UNREAL ENGINE COMPANION";
}
