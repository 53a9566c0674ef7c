/*
 * Immutable, Jackson-bound Address that adds no fields; JSON goes through the generated
 * ImmutableBaseAddress.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableBaseAddress.class)
@JsonDeserialize(as = ImmutableBaseAddress.class)
public interface BaseAddress extends Address {

}
