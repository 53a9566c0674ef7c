/*
 * Jackson fills all five fields through the annotated constructor and stores them unchanged. The
 * getters return them as they are. Of the five, only url and timeout are ever printed by toString.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A transient queue and the session credentials that read it. The credentials expire at timeout,
 * given in epoch seconds.
 */
public class QueueDetails {

    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final String url;
    /**
     * This is a primitive long, so unlike the four String fields it can never be null.
     */
    private final long timeout;

    @JsonCreator
    public QueueDetails(
            @JsonProperty("accessKeyId") String accessKeyId,
            @JsonProperty("secretAccessKey") String secretAccessKey,
            @JsonProperty("sessionToken") String sessionToken,
            @JsonProperty("url") String url,
            @JsonProperty("timeout") long timeout) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.url = url;
        this.timeout = timeout;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * The label is the literal Output rather than the class name, so a log line reads
     * Output{accessKeyId=REDACTED, secretAccessKey=REDACTED, sessionToken=REDACTED, url=...,
     * timeout=...}.
     */
    @Override
    public String toString() {
        // The credentials are always printed as REDACTED, so logging this object never shows them.
        return MoreObjects.toStringHelper("Output")
                .add("accessKeyId", "REDACTED")
                .add("secretAccessKey", "REDACTED")
                .add("sessionToken", "REDACTED")
                .add("url", getUrl())
                .add("timeout", getTimeout())
                .toString();
    }
}
