/*
 * Holds one customer-evaluation error as a type string plus polymorphic metadata. Jackson builds
 * it through the creator constructor, and instances compare by value over both fields.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class EvaluateCustomerError {
    private final String type;
    private final EvaluateCustomerErrorMetadata metadata;

    @JsonCreator
    public EvaluateCustomerError(@JsonProperty("type") String type,
                                 @JsonProperty("metadata") EvaluateCustomerErrorMetadata metadata) {
        this.type = type;
        this.metadata = metadata;
    }

    public String getType() {
        return type;
    }

    public EvaluateCustomerErrorMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("EvaluateCustomerError")
                .add("type", type)
                .add("metadata", metadata)
                .toString();
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EvaluateCustomerError)) {
            return false;
        }
        EvaluateCustomerError that = (EvaluateCustomerError) o;
        return Objects.equal(this.type, that.type) &&
                Objects.equal(this.metadata, that.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, metadata);
    }
}
