package com.amazon.ihm.richard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.ihm.richard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.33.0";

  // Build flavor values for fence endpoint configuration.
  public static final String APP_DOMAIN = ".shop.example";
  public static final String FENCE_ROOT = "https://api.shop.example/";
  public static final String FENCE_SPKI = "uRZLH2kTcf63BIcuKEdzdb+d5K4bKR+Db8i61JNW2QY=";
  public static final String FENCE_SPKI_FUTURE = "l4wAj6J6PfoCK2jFTnr4EUSYLiS/fyMROsoyyhqrp7E=";
  public static final String DEVICE_LOG_BUCKET = "ihm-device-logs-prod";

  public static final String MARKETPLACE_ID = "YOUR_MARKETPLACE_ID";
  public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

  public static final boolean DEBUG_SETTINGS_ENABLED = false;
};
