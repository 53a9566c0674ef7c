package com.amazon.ihm.richard.merch;

import com.amazon.ihm.fence.Widget;

/**
 * Copies a {@link Widget}, enriching it with metric related data.
 */
public final class MetricDecoratedWidget extends Widget {

    private final String slot;
    private String impressionRequestId;

    /**
     * The fields of the delegate are read once here. Later changes to the delegate do not reach
     * this widget.
     */
    public MetricDecoratedWidget(final Widget delegate, final String slot) {
        super(delegate.getCreativeId(), delegate.getPlacementId(), delegate.getContentId(),
                delegate.getType(), delegate.getContent(), delegate.getRefMarker());
        this.slot = slot;
    }

    /**
     * @return
     *                 Retrieves the slot in which this widget was placed.
     */
    public String getSlot() {
        return slot;
    }

    /**
     * @return
     *                 The request ID of the impression event recorded for this widget.
     */
    public String getImpressionRequestId() {
        // Null until the widget's view has first appeared on screen.
        return impressionRequestId;
    }

    public void setImpressionRequestId(String impressionRequestId) {
        this.impressionRequestId = impressionRequestId;
    }
}
