/*
 * Produces AsyncRequestRunner instances that share one RequestSource, ConnectionHolder and
 * AuthConfig. The constructors resolve the source from a directed ID, optionally with a preferred
 * domain, or take it directly. createConnection may swap the source and holder before building a
 * runner, and the parser-based entry points wrap a WebResponseParser and delegate to it. The
 * synchronous readResponse throws a RuntimeException.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class AuthRequestFactory implements AuthRequestFactory2 {
    private final AuthConfig config;
    /**
     * Not final because createConnection replaces the source and connector together when the
     * source asks to be refreshed.
     */
    private ConnectionHolder connector = null;
    private Context mContext = null;
    private RequestSource source = null;

    public AuthRequestFactory(Context context, RequestSource source, AuthConfig settings) {
        this.mContext = context;
        this.source = source;
        this.connector = new ConnectionHolder(this.source);
        this.config = settings;
    }

    public AuthRequestFactory(Context context, String directedId, AuthConfig settings) {
        this(context, ConfigResolver.resolve(context, directedId), settings);
    }

    public AuthRequestFactory(Context context, String directedId, String preferredDomain, AuthConfig settings) {
        this(context, ConfigResolver.resolveWithDomain(context, directedId, preferredDomain), settings);
    }

    public AsyncRequestRunner createConnection(AuthRequest authRequest, ResponseParser2 parser, AuthCallback callback) {
        // Re-resolve the source when required, carrying the connector's flag over to the new one
        if (this.source != null && this.source.shouldRefresh()) {
            // The soft-failed flag is read from the old holder before it is discarded, so the new
            // holder starts in the same state rather than the default. A null source skips the
            // refresh and keeps the current connector.
            this.source = ConfigResolver.resolveCurrent(this.mContext);
            boolean isSoftFailed = this.connector.isSoftFailed();
            this.connector = new ConnectionHolder(this.source);
            this.connector.setSoftFailed(isSoftFailed);
        }
        // Returns a new runner that has not been started; the caller must call start(). The
        // request's own context travels with the parser and callback.
        return new AsyncRequestRunner(this.mContext, authRequest, new ParsingResponseHandler(parser, callback, authRequest.getRequestContext()), this.connector, this.config);
    }

    public AsyncRequestRunner createConnectionFromParser(AuthRequest authRequest, WebResponseParser parser, AuthCallback callback) {
        // ResponseParserAdapter lets a WebResponseParser serve as a ResponseParser2, so both entry
        // points go through the refresh logic above.
        return createConnection(authRequest, new ResponseParserAdapter(parser), callback);
    }

    public CancellableRequest createRequest(AuthRequest authRequest, WebResponseParser parser, AuthCallback callback) {
        return createConnectionFromParser(authRequest, parser, callback);
    }

    public Object readResponse(AuthRequest authRequest, ResponseParser parser) throws IOException, ParseErrorException {
        throw new RuntimeException("This should not be called!");
    }
}
