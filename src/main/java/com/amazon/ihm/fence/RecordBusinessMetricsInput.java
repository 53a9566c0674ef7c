/*
 * Carries only the event type for a business metrics record, and accepts null.
 */
package com.amazon.ihm.fence;

public class RecordBusinessMetricsInput {

    private String eventType;

    public RecordBusinessMetricsInput(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
