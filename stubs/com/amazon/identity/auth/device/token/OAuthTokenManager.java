// Stand-in for the sign-in library's OAuthTokenManager (com.amazon.identity.auth.device.token, not served by any registry): holds the result type of an OAuth token exchange.
package com.amazon.identity.auth.device.token;

/**
 * Only its {@link TokenResult} is used.
 */
public final class OAuthTokenManager {

    private OAuthTokenManager() {
    }

    /**
     * The tokens of a successful token exchange.
     */
    public static final class TokenResult {
        private final String accessToken;
        private final int expiresInSeconds;
        private final String refreshToken;

        /**
         * @param refreshToken null when the exchange gave no new refresh token
         */
        public TokenResult(final String accessToken, final int expiresInSeconds, final String refreshToken) {
            this.accessToken = accessToken;
            this.expiresInSeconds = expiresInSeconds;
            this.refreshToken = refreshToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public int getExpiresInSeconds() {
            return expiresInSeconds;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
