/*
 * Widget content that adds a link title, image URL and destination, extended by
 * DetailedPromotionWidgetContent.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface BasePromotionWidgetContent extends WidgetContent {

    @JsonProperty("linkTitle")
    String getLinkTitle();

    @JsonProperty("imageUrl")
    String getImageUrl();

    @JsonProperty("destination")
    String getDestination();
}
