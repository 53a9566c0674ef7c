package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.os.Bundle;

import com.amazon.client.metrics.transport.OAuthHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.concurrent.Future;

/**
 * Provider for the authorization token required by the Android metrics transport protocol.
 *
 * The token is obtained from the device via the MAP library.
 */
public class AccessTokenProvider implements OAuthHelper, com.amazon.device.utils.OAuthHelper {
    /**
     * The application context is kept, not the caller's context, so that an Activity is not held
     * for the life of this provider.
     */
    private final Context _context;

    /**
     * @param context the context
     */
    public AccessTokenProvider(final Context context) {
        _context = context.getApplicationContext();
    }

    @Override
    public String getAccessToken() throws Exception {
        final MAPAccountManager mapAccountManager = new MAPAccountManager(_context);
        final String dmid = mapAccountManager.getAccount();
        if (dmid == null) {
            // Cannot provide a token when an account is not available.
            return null;
        } else {
            final String tokenKey = TokenKeys.getAccessTokenKeyForPackage(_context.getPackageName());
            final TokenManagement tokenManagement = new TokenManagement(_context);
            final Future<Bundle> tokenBundleFuture = tokenManagement.getToken(dmid, tokenKey, null, null);
            final Bundle tokenBundle = tokenBundleFuture.get();
            // The token is read from the "value_key" entry of the returned bundle.
            return tokenBundle.getString("value_key");
        }
    }
}
