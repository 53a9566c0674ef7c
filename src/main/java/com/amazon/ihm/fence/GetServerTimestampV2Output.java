package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class GetServerTimestampV2Output {

    /**
     * The server's clock in epoch milliseconds. A primitive, so an absent property reads as 0.
     */
    private final long timestamp;

    @JsonCreator
    public GetServerTimestampV2Output(@JsonProperty("timestamp") long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
                .add("timestamp", getTimestamp())
                .toString();
    }
}
