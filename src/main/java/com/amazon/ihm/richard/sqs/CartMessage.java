package com.amazon.ihm.richard.sqs;

import com.google.common.base.MoreObjects;

/**
 * Base message for cart events that belong to a session.
 * Subclasses must create constructor exposing all required information unique to them.
 */
public abstract class CartMessage extends StoreMessage {
    private final String sessionId;

    /**
     * The type string is handed to StoreMessage unchanged. The session ID is the only field this
     * class adds.
     */
    protected CartMessage(final String storeId, final String type, final String sessionId, final String eventId, final long timestamp) {
        super(storeId, type, eventId, timestamp);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Type and timestamp are left out, so only the identifying IDs appear in logs.
        return MoreObjects.toStringHelper(this)
                          .add("storeId", getStoreId())
                          .add("sessionId", getSessionId())
                          .add("eventId", getEventId())
                          .toString();
    }

}
