/*
 * Widget content holding an image URL and a destination, which Jackson reads from the imageUrl and
 * destination keys through the annotated constructor.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class BillboardWidgetContent implements WidgetContent {

    private final String imageUrl;
    private final String destination;

    @JsonCreator
    public BillboardWidgetContent(
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("destination") String destination) {
        this.imageUrl = imageUrl;
        this.destination = destination;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        // toStringHelper(this) labels the text with the simple class name, unlike the fixed Input
        // and Output labels used by the request and response types.
        return MoreObjects.toStringHelper(this)
                .add("imageUrl", getImageUrl())
                .add("destination", getDestination())
                .toString();
    }
}
