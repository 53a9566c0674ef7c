package com.amazon.identity.auth.device;

/**
 * What a response parser knows about the response besides its body.
 */
public class ParserContext {
    private final String mRequestId;
    private final int mStatusCode;

    ParserContext(final String requestId, final int statusCode) {
        this.mRequestId = requestId;
        this.mStatusCode = statusCode;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
