/*
 * Immutable, Jackson-bound Address for billing that adds no fields; JSON goes through
 * ImmutableBillingAddress.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableBillingAddress.class)
@JsonDeserialize(as = ImmutableBillingAddress.class)
public interface BillingAddress extends Address {
}
