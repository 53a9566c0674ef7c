// Stand-in for the sign-in library's AuthenticationMethodFactory (com.amazon.identity.auth.device.api, not served by any registry): makes the authentication for one account.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Makes {@link AuthenticationMethod}s for one account: the given directed id, or, when it is null,
 * whichever account is signed in on the device at the time of each request.
 */
public class AuthenticationMethodFactory {
    private final Context context;
    private final String directedId;

    public AuthenticationMethodFactory(final Context context, final String directedId) {
        this.context = context.getApplicationContext();
        this.directedId = directedId;
    }

    public AuthenticationMethod newAuthenticationMethod(final AuthenticationType authenticationType) {
        if (authenticationType == null) {
            throw new IllegalArgumentException("authenticationType must not be null");
        }
        return new AuthenticationMethod(context, directedId, authenticationType);
    }
}
