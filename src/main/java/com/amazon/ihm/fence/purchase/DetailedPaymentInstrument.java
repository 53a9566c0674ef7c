package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A payment instrument with tail, expiration and issuer details, on top of the id and method held
 * by PaymentInstrument.
 */
public class DetailedPaymentInstrument extends PaymentInstrument {

    private final String tail;
    /**
     * This is a primitive long, so a JSON document without "expiration" yields 0 rather than null.
     */
    private final long expiration;
    private final String issuer;
    private final String issuerName;

    /**
     *
     * @param id The payment instrument id
     * @param method The payment instrument method.
     * @param tail The tail of the payment instrument.
     * @param expiration The expiration represented as a timestamp.
     * @param issuer The issuer of the payment instrument.
     * @param issuerName The issuer name, if there is one.
     */
    @JsonCreator
    public DetailedPaymentInstrument(
            @JsonProperty("id")
            String id,

            @JsonProperty("method")
            String method,

            @JsonProperty("tail")
            String tail,

            @JsonProperty("expiration")
            long expiration,

            @JsonProperty("issuer")
            String issuer,

            @JsonProperty("issuerName")
            String issuerName
    ) {
        super(id, method);
        this.tail = tail;
        this.expiration = expiration;
        this.issuer = issuer;
        this.issuerName = issuerName;
    }

    /**
     * @return The tail of the payment instrument.
     */
    public String getTail() {
        return this.tail;
    }

    /**
     * @return The expiration represented as a timestamp.
     */
    public long getExpiration() {
        return this.expiration;
    }

    /**
     * @return The issuer of the payment instrument.
     */
    public String getIssuer() {
        return this.issuer;
    }

    /**
     * @return The issuer name, if there is one.
     */
    public String getIssuerName() {
        return this.issuerName;
    }

    /**
     * The text is labelled "Input" and carries only the method. The id, tail, expiration and
     * issuer never appear in it.
     */
    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper("Input")
                .add("method", getMethod())
                .toString();
    }
}
