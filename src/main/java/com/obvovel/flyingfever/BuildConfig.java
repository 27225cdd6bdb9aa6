package com.obvovel.flyingfever;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obvovel.flyingfever";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "androidRegular";
  public static final String FLAVOR_platform = "android";
  public static final String FLAVOR_type = "regular";
  public static final boolean IS_AMAZON = false;
  public static final boolean IS_HUAWEI = false;
  public static final String VERSION_NAME = "12.1.1";
  public static final String facebook_app_id = "FACEBOOK_APP_ID_PLACEHOLDER";
  public static final int VERSION_CODE = 2211;
}
