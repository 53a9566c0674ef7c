/*
 * Response holding one page of products plus totalResultCount, both set by Jackson through the
 * constructor; the count is kept apart from the list and never checked against its size.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetProductListingOutput {

    private final List<Product> productList;
    private final Integer totalResultCount;

    @JsonCreator
    public GetProductListingOutput(@JsonProperty("productList") List<Product> productList,
            @JsonProperty("totalResultCount") Integer totalResultCount) {
        this.productList = productList;
        this.totalResultCount = totalResultCount;
    }

    public List<Product> getProductList() {
        return productList;
    }

    public Integer getTotalResultCount() {
        return totalResultCount;
    }
}
