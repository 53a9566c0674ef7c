// Stand-in for the sign-in library's AuthenticationMethod (com.amazon.identity.auth.device.api, not served by any registry): the account and kind of authentication for a request.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Made by {@link AuthenticationMethodFactory}; {@link AuthenticatedURLConnection} reads it.
 */
public class AuthenticationMethod {
    private final Context context;
    private final String directedId;
    private final AuthenticationType authenticationType;

    AuthenticationMethod(final Context context, final String directedId, final AuthenticationType authenticationType) {
        this.context = context;
        this.directedId = directedId;
        this.authenticationType = authenticationType;
    }

    Context getContext() {
        return context;
    }

    /** Null means the account signed in on the device when the request is made. */
    String getDirectedId() {
        return directedId;
    }

    AuthenticationType getAuthenticationType() {
        return authenticationType;
    }
}
