// Stand-in for the metrics client's Priority (com.amazon.client.metrics, not served by any registry): the priority an event is recorded with.
package com.amazon.client.metrics;

public enum Priority {
    NORMAL
}
