// Stand-in for com.amazon.weblab.mobile.settings.MobileWeblabOS of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

/**
 * The operating system a weblab client reports; its name is sent as the "os" query parameter.
 */
public enum MobileWeblabOS {
    ANDROID
}
