package com.amazon.ihm.richard.sqs;

/**
 * Base of the messages received over the live-events queue that concern one store. It holds the
 * fields every such message carries; {@link CartMessage} adds the session.
 */
public abstract class StoreMessage {
    private final String storeId;
    private final String type;
    private final String eventId;
    private final long timestamp;

    protected StoreMessage(final String storeId, final String type, final String eventId, final long timestamp) {
        this.storeId = storeId;
        this.type = type;
        this.eventId = eventId;
        this.timestamp = timestamp;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getEventId() {
        return eventId;
    }
}
