package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class GetProductDetailsOutput {

    private final Product product;

    /**
     * Jackson builds this from the product property; an absent property leaves it null.
     */
    @JsonCreator
    public GetProductDetailsOutput(@JsonProperty("product") Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
                .add("product", getProduct())
                .toString();
    }
}
