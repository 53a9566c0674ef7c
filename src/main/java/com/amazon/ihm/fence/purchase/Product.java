/*
 * Carries catalog data for one product, built by Jackson from JSON into final fields with no null
 * checks; the list price is a Currency and the rest are Strings. It defines no equals or hashCode,
 * so instances compare by identity.
 */
package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Product {
    private final String asin;
    private final String fcsku;
    private final String title;
    private final String brand;
    private final String imageUrl;
    private final Currency listPrice;
    private final String marketplaceId;
    private final String merchantId;
    
    /**
     * The JSON field "fcSku" fills the field fcsku, read back through getFcsku; keep the differing
     * case in mind when renaming.
     */
    @JsonCreator
    public Product(
        @JsonProperty("asin")
        String asin,

        @JsonProperty("fcSku")
        String fcSku,

        @JsonProperty("title")
        String title,

        @JsonProperty("brand")
        String brand,

        @JsonProperty("imageUrl")
        String imageUrl,

        @JsonProperty("listPrice")
        Currency listPrice,

        @JsonProperty("marketplaceId")
        String marketplaceId,

        @JsonProperty("merchantId")
        String merchantId
    ){
        this.asin = asin;
        this.fcsku = fcSku;
        this.title = title;
        this.brand = brand;
        this.imageUrl = imageUrl;
        this.listPrice = listPrice;
        this.marketplaceId = marketplaceId;
        this.merchantId = merchantId;
    }

    public String getAsin() {
        return this.asin;
    }

    public String getFcsku(){
        return this.fcsku;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public String getBrand() {
        return this.brand;
    }
    
    public String getImageUrl() {
        return this.imageUrl;
    }
    
    /**
     * Returned as stored; it is null when the JSON omits "listPrice".
     */
    public Currency getListPrice() {
        return this.listPrice;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public String getMerchantId() {
        return merchantId;
    }
}
