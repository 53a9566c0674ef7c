// Stand-in for com.amazon.weblab.mobile.model.SessionInfo of the weblab client library (not served).
package com.amazon.weblab.mobile.model;

import java.io.Serializable;

/**
 * The session and marketplace a weblab client asks for; immutable, and saved with the backup.
 */
public class SessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mSessionId;
    private final String mMarketplaceId;

    public SessionInfo(final String sessionId, final String marketplaceId) {
        mSessionId = sessionId;
        mMarketplaceId = marketplaceId;
    }

    public SessionInfo(final SessionInfo other) {
        this(other.mSessionId, other.mMarketplaceId);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getMarketplaceId() {
        return mMarketplaceId;
    }
}
