// Stand-in for the metrics client's Channel (com.amazon.client.metrics, not served by any registry): the channel an event is recorded on.
package com.amazon.client.metrics;

/**
 * Events recorded without a channel go to {@link #ANONYMOUS}.
 */
public enum Channel {
    ANONYMOUS,
    NON_ANONYMOUS
}
