package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Widget content showing one product beside its image. imageLocation is one of the ImageLocation
 * strings; the link is optional.
 */
public class FeaturedProductWidgetContent implements WidgetContent {
    private final Product product;
    private final String imageLocation;
    private final String linkTitle;
    private final String destination;

    @JsonCreator
    public FeaturedProductWidgetContent(
            @JsonProperty("product") Product product,
            @JsonProperty("imageLocation") String imageLocation,
            @JsonProperty("linkTitle") String linkTitle,
            @JsonProperty("destination") String destination) {
        this.product = product;
        this.imageLocation = imageLocation;
        this.linkTitle = linkTitle;
        this.destination = destination;
    }

    public Product getProduct() {
        return product;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("product", getProduct())
                .add("imageLocation", getImageLocation())
                .add("linkTitle", getLinkTitle())
                .add("destination", getDestination())
                .toString();
    }
}
