package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.env.EnvironmentUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where requests for an account go: the host, and the account whose OAuth token signs them (none
 * when the directed id is null).
 */
public class RequestSource {
    private final Context mContext;
    private final String mDirectedId;
    private final String mHost;

    RequestSource(final Context context, final String directedId, final String host) {
        this.mContext = context;
        this.mDirectedId = directedId;
        this.mHost = host;
    }

    /**
     * True once the account has left the device, or when the source has no account and the
     * device now has one: the source is then resolved again for the current account.
     */
    public boolean shouldRefresh() {
        final MAPAccountManager accountManager = new MAPAccountManager(mContext);
        if (mDirectedId == null) {
            return accountManager.getAccount() != null;
        }
        return !accountManager.getAccounts().contains(mDirectedId);
    }

    URL buildUrl(final String path) throws MalformedURLException {
        return EnvironmentUtils.getInstance().buildUrl(mHost, path);
    }

    /**
     * The OAuth authentication of the account, or null for a source without an account.
     */
    AuthenticationMethod getAuthenticationMethod() {
        if (mDirectedId == null) {
            return null;
        }
        return new AuthenticationMethodFactory(mContext, mDirectedId).newAuthenticationMethod(AuthenticationType.OAuth);
    }
}
