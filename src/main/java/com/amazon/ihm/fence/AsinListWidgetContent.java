package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

/**
 * Widget content listing products. The products list is stored as given, and a missing JSON
 * products property leaves it null.
 */
public class AsinListWidgetContent implements WidgetContent {
    private final List<Product> products;

    @JsonCreator
    public AsinListWidgetContent(@JsonProperty("products") List<Product> products) {
        this.products = products;
    }

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("products", getProducts())
                .toString();
    }
}
