/*
 * Two ways to run an auth request: build a startable request that reports through an AuthCallback,
 * or read and parse the response directly.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public interface AuthRequestFactory2 {
	public CancellableRequest createRequest(AuthRequest authRequest, WebResponseParser parser, AuthCallback callback);
	public Object readResponse(AuthRequest authRequest, ResponseParser responseParser) throws IOException, ParseErrorException;
}
