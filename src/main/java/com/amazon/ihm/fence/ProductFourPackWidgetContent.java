/*
 * Widget content for a titled group of products, with a link label and a destination, built by
 * Jackson from JSON and read through getters.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

/**
 * Implementing WidgetContent lets this class stand wherever widget content is expected, alongside
 * TextWidgetContent and UnknownWidgetContent.
 */
public class ProductFourPackWidgetContent implements WidgetContent {
    private final List<Product> products;
    private final String title;
    private final String linkTitle;
    private final String destination;

    @JsonCreator
    public ProductFourPackWidgetContent(
            @JsonProperty("products") List<Product> products,
            @JsonProperty("title") String title,
            @JsonProperty("linkTitle") String linkTitle,
            @JsonProperty("destination") String destination) {
        // The product list is kept by reference, not copied, so later changes to the caller's list
        // show through getProducts.
        this.products = products;
        this.title = title;
        this.linkTitle = linkTitle;
        this.destination = destination;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Prints every product through the list's own toString, so the output grows with the number of
     * products.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("product", getProducts())
                .add("title", getTitle())
                .add("linkTitle", getLinkTitle())
                .add("destination", getDestination())
                .toString();
    }
}
