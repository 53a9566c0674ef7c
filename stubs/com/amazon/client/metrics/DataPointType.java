// Stand-in for the metrics client's DataPointType (com.amazon.client.metrics, not served by any registry): what a data point holds.
package com.amazon.client.metrics;

public enum DataPointType {
    /** A counter. */
    CT,
    /** A timer, in milliseconds. */
    TI,
    /** A string value. */
    DV,
    /** A clickstream value. */
    CK
}
