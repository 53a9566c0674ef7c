// Stand-in for the sign-in library's TokenKeys (com.amazon.identity.auth.device.api, not served by any registry): names of the tokens TokenManagement hands out.
package com.amazon.identity.auth.device.api;

public final class TokenKeys {
    static final String ACCESS_TOKEN_PREFIX = "access_token.";

    private TokenKeys() {
    }

    /** The key of the access token for an app package. */
    public static String getAccessTokenKeyForPackage(final String packageName) {
        return ACCESS_TOKEN_PREFIX + packageName;
    }
}
