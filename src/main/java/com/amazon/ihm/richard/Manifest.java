/*
 * Holds the app's permission names as string constants in the nested permission class, so code
 * refers to them by field instead of literal.
 */
package com.amazon.ihm.richard;

public final class Manifest {
  public static final class permission {
    public static final String AUTH_SDK="com.amazon.identity.auth.device.perm.AUTH_SDK";

    public static final String CALL_AMAZON_DEVICE_INFORMATION_PROVIDER="com.amazon.identity.permission.CALL_AMAZON_DEVICE_INFORMATION_PROVIDER";

    public static final String CAN_CALL_MAP_INFORMATION_PROVIDER="com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";

    public static final String changed="com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";

    /**
     * Unlike the other values, this one starts with a dot rather than a full prefix.
     */
    public static final String NETWORK_CONNECTION=".permission.NETWORK_CONNECTION";

    public static final String READ_PRELOAD_DEVICE_INFO_PROVIDER="com.amazon.appmanager.preload.permission.READ_PRELOAD_DEVICE_INFO_PROVIDER";
  }
}
