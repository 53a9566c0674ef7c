// Stand-in for the sign-in library's TokenManagement (com.amazon.identity.auth.device.api, not served by any registry): the account's access token and cookies.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

/**
 * Hands out what comes from the account on the device: its access token (token-&lt;directed id&gt;,
 * under "value_key") and a session-id cookie (under
 * com.amazon.identity.auth.device.api.cookiekeys.all). A call for an account that is not on the
 * device is answered with an error. Every call is answered before it returns.
 */
public class TokenManagement {
    private final LocalAccountStore store;

    public TokenManagement(final Context context) {
        store = LocalAccountStore.get(context);
    }

    public MAPFuture<Bundle> getToken(final String directedId, final String tokenKey, final Bundle options,
                                      final Callback callback) {
        if (!store.isAccountOnDevice(directedId)) {
            return LocalAccountStore.answer(null,
                    LocalAccountStore.errorBundle("Account " + directedId + " is not on this device"), callback);
        }
        if (tokenKey == null || !tokenKey.startsWith(TokenKeys.ACCESS_TOKEN_PREFIX)) {
            return LocalAccountStore.answer(null,
                    LocalAccountStore.errorBundle("No token " + tokenKey + " for account " + directedId), callback);
        }
        final Bundle result = new Bundle();
        result.putString(LocalAccountStore.KEY_VALUE, store.getToken(directedId));
        return LocalAccountStore.answer(result, null, callback);
    }

    public MAPFuture<Bundle> getCookies(final String directedId, final String domain, final Bundle options,
                                        final Callback callback) {
        if (!store.isAccountOnDevice(directedId)) {
            return LocalAccountStore.answer(null,
                    LocalAccountStore.errorBundle("Account " + directedId + " is not on this device"), callback);
        }
        final Bundle result = new Bundle();
        result.putStringArray(LocalAccountStore.KEY_ALL_COOKIES, store.getCookies(directedId, domain));
        return LocalAccountStore.answer(result, null, callback);
    }
}
