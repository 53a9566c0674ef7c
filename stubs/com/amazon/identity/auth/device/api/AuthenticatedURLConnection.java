// Stand-in for the sign-in library's AuthenticatedURLConnection (com.amazon.identity.auth.device.api, not served by any registry): puts the account's token on a request.
package com.amazon.identity.auth.device.api;

import com.amazon.identity.auth.request.NoCredentialsException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Adds the header {@code Authorization: Bearer token-<directed id>} of the signed-in account to a
 * connection that has not been connected yet, and returns that same connection.
 */
public final class AuthenticatedURLConnection {

    private AuthenticatedURLConnection() {
    }

    /**
     * @throws NoCredentialsException when no account is signed in on the device
     * @throws AuthenticationFailureIOException when the method names an account that is not on
     *                                          the device
     */
    public static HttpURLConnection openConnection(final HttpURLConnection connection,
                                                   final AuthenticationMethod authenticationMethod)
            throws IOException {
        final LocalAccountStore store = LocalAccountStore.get(authenticationMethod.getContext());
        final String account = store.getAccount();
        if (account == null) {
            throw new NoCredentialsException("No account is signed in on this device");
        }
        final String directedId = authenticationMethod.getDirectedId() == null
                ? account : authenticationMethod.getDirectedId();
        if (!directedId.equals(account)) {
            throw new AuthenticationFailureIOException("No credentials on this device for account " + directedId);
        }
        connection.setRequestProperty("Authorization", "Bearer " + store.getToken(directedId));
        return connection;
    }

    /**
     * The request could not be authenticated for its account.
     */
    public static class AuthenticationFailureIOException extends IOException {

        public AuthenticationFailureIOException(final String message) {
            super(message);
        }
    }
}
