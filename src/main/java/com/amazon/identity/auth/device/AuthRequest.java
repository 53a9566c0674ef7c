package com.amazon.identity.auth.device;

import java.util.UUID;

/**
 * A call to one of the library's web services: the verb, the path on the service's host and the
 * body. Each request has its own id.
 */
public class AuthRequest {
    private final String mRequestId = UUID.randomUUID().toString();
    private final String mHttpVerb;
    private final String mPath;
    private final String mContentType;
    private final byte[] mBody;

    /**
     * @param path an absolute path
     * @param contentType the body's type; null with a null body
     * @param body null for a request without a body
     */
    public AuthRequest(final String httpVerb, final String path, final String contentType, final byte[] body) {
        this.mHttpVerb = httpVerb;
        this.mPath = path;
        this.mContentType = contentType;
        this.mBody = body;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Names the request in the log: verb, path and id.
     */
    public String getRequestContext() {
        return mHttpVerb + " " + mPath + " [" + mRequestId + "]";
    }

    String getHttpVerb() {
        return mHttpVerb;
    }

    String getPath() {
        return mPath;
    }

    String getContentType() {
        return mContentType;
    }

    byte[] getBody() {
        return mBody;
    }
}
