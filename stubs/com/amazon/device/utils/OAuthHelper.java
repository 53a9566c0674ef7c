// Stand-in for the device utilities' OAuthHelper (com.amazon.device.utils, not served by any registry): supplies a token to crash reporting.
package com.amazon.device.utils;

/**
 * Supplies the access token crash reporting would send with an upload.
 */
public interface OAuthHelper {

    String getAccessToken() throws Exception;
}
