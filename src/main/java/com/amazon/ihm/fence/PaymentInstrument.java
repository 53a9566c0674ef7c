/*
 * Payment instrument read from JSON through its annotated constructor, holding an id, method,
 * tail, issuer, names, billing address, expiry and image type. The expiration arrives as epoch
 * seconds and is stored as a Date. The getter hands out copies, so callers cannot change the
 * stored Date.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class PaymentInstrument {
    private final String id;
    private final String method;
    private final String tail;
    private final Date expirationDate;
    private final String issuer;
    private final String issuerName;
    private final String name;
    private final BillingAddress billingAddress;
    /**
     * The isExpired flag is taken as given from JSON and is not computed from expirationDate, so
     * the two can disagree.
     */
    private final boolean isExpired;
    private final String imageType;

    /**
     * Jackson passes null for a missing expirationDate, which becomes a null Date, and false for a
     * missing isExpired.
     */
    @JsonCreator
    public PaymentInstrument(
            @JsonProperty("id") String id,
            @JsonProperty("method") String method,
            @JsonProperty("tail") String tail,
            // Time is in seconds
            @JsonProperty("expirationDate") Long expirationTime,
            @JsonProperty("issuer") String issuer,
            @JsonProperty("issuerName") String issuerName,
            @JsonProperty("name") String name,
            @JsonProperty("billingAddress") BillingAddress billingAddress,
            @JsonProperty("isExpired") boolean isExpired,
            @JsonProperty("imageType") String imageType) {
        this.id = id;
        this.method = method;
        this.tail = tail;
        // Multiplying seconds by 1000 gives milliseconds, so 90 becomes 90000. The product is
        // computed as a long, so large second counts do not overflow int.
        this.expirationDate = expirationTime == null ? null : new Date(expirationTime * 1000);
        this.issuer = issuer;
        this.issuerName = issuerName;
        this.name = name;
        this.billingAddress = billingAddress;
        this.isExpired = isExpired;
        this.imageType = imageType;
    }

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getTail() {
        return tail;
    }

    public Date getExpirationDate() {
        // Returns a clone because Date is mutable; returning the field itself would let callers
        // alter this object's expiry.
        return expirationDate == null ? null : (Date) expirationDate.clone();
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getName() {
        return name;
    }

    public BillingAddress getBillingAddress() {
        return billingAddress;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public String getImageType() {
        return imageType;
    }
}
