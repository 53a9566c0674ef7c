/*
 * Request with no attributes beyond those inherited from StoreSpecificInput; Jackson maps it
 * through the ImmutableGetStoreSummaryInput class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetStoreSummaryInput.class)
@JsonSerialize(as=ImmutableGetStoreSummaryInput.class)
public interface GetStoreSummaryInput extends StoreSpecificInput
{
}
