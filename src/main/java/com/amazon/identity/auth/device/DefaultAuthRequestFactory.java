/*
 * Implements AuthRequestFactory2 by delegating to AuthRequestTask with the context, connection
 * holder and AuthConfig captured at construction. The asynchronous path wraps a WebResponseParser
 * in a ResponseParserAdapter and then a ParsingResponseHandler tied to the request id. The
 * synchronous path hands the parser straight to AuthRequestTask.readResponse.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class DefaultAuthRequestFactory implements AuthRequestFactory2 {
	private ConnectionHolder authStore = null;
	private final Context mContext;
	private final AuthConfig clientInfo;
	
	public DefaultAuthRequestFactory(Context ctx, ConnectionHolder authStore, AuthConfig clientInfo) {
		this.authStore = authStore;
		mContext = ctx;
		this.clientInfo = clientInfo;
	}


	@Override
    public CancellableRequest createRequest(AuthRequest authRequest,
            WebResponseParser parser, final AuthCallback authCallback) {
	    return buildRequest(authRequest, new ResponseParserAdapter(parser), authCallback);
    }

	
	/**
	 * Takes a ResponseParser2 directly, skipping the adapter step that createRequest adds; the
	 * handler carries authRequest's request id.
	 */
	public CancellableRequest buildRequest(AuthRequest authRequest, ResponseParser2 responseParser, final AuthCallback authCallback) {
		final ParsingResponseHandler handler = new ParsingResponseHandler(responseParser, authCallback, authRequest.getRequestId());
		return new AuthRequestTask(mContext, authRequest, handler, authStore, clientInfo);
	}
	
	@Override
	public Object readResponse(AuthRequest authRequest, ResponseParser responseParser) throws IOException, ParseErrorException {
		return AuthRequestTask.readResponse(mContext, authRequest, responseParser, authStore, clientInfo);
	}
}
