/*
 * Request with no attributes beyond those inherited from StoreSpecificInput; Jackson maps it
 * through the ImmutableGetStoreDetailsInput class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetStoreDetailsInput.class)
@JsonSerialize(as=ImmutableGetStoreDetailsInput.class)
public interface GetStoreDetailsInput extends StoreSpecificInput
{
}
