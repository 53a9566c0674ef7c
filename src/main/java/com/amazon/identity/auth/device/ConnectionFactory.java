/*
 * Holds a Context and builds request factories from it. The ByName methods resolve a directed ID
 * into a RequestSource through ConfigResolver, and the others take a source directly.
 * createRequest methods return AuthRequestFactory, while createHandler methods return
 * DefaultAuthRequestFactory wrapped around a fresh ConnectionHolder.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

public class ConnectionFactory {
    private final Context mContext;

    public ConnectionFactory(Context context) {
        this.mContext = context;
    }

    public AuthRequestFactory createRequestByName(String directedId, AuthConfig settings) {
        return new AuthRequestFactory(this.mContext, directedId, settings);
    }

    public AuthRequestFactory createRequest(RequestSource source, AuthConfig settings) {
        return new AuthRequestFactory(this.mContext, source, settings);
    }

    public AuthRequestFactory2 createHandlerByName(String directedId, AuthConfig settings) {
        return new DefaultAuthRequestFactory(this.mContext, new ConnectionHolder(ConfigResolver.resolve(this.mContext, directedId)), settings);
    }

    public AuthRequestFactory2 createHandler(RequestSource source, AuthConfig settings) {
        return new DefaultAuthRequestFactory(this.mContext, new ConnectionHolder(source), settings);
    }
}
