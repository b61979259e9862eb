package com.belvetec.ang;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.manvpn.android";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "playstore";

  public static final int VERSION_CODE = 4000004;

  public static final String VERSION_NAME = "1.0.3";

  public static final String DISTRIBUTION = "Play Store";
}
