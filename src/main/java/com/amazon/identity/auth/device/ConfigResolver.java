package com.amazon.identity.auth.device;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.identity.auth.device.api.MAPAccountManager;

/**
 * Makes the RequestSource of an account.
 */
final class ConfigResolver {

    private ConfigResolver() {
    }

    static RequestSource resolve(final Context context, final String directedId) {
        return new RequestSource(context, directedId, EndpointResolver.resolveHost(AppContext.fromContext(context), directedId));
    }

    /**
     * Like resolve, but requests go to the preferred domain when one is given.
     */
    static RequestSource resolveWithDomain(final Context context, final String directedId, final String preferredDomain) {
        if (TextUtils.isEmpty(preferredDomain)) {
            return resolve(context, directedId);
        }
        return new RequestSource(context, directedId, preferredDomain);
    }

    /**
     * The source of the account signed in on the device now (none when no account is).
     */
    static RequestSource resolveCurrent(final Context context) {
        return resolve(context, new MAPAccountManager(context).getAccount());
    }
}
