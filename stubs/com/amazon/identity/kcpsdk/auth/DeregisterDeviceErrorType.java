// Stand-in for the sign-in library's DeregisterDeviceErrorType (com.amazon.identity.kcpsdk.auth, not served by any registry): why a device deregistration failed.
package com.amazon.identity.kcpsdk.auth;

/**
 * Every error a deregistration response carries is reported as the one failure type.
 */
public enum DeregisterDeviceErrorType {
    DeregisterDeviceErrorTypeFailed
}
