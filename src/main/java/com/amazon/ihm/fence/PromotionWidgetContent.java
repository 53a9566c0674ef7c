package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Promotion widget content.
 */
@JsonDeserialize(as = ImmutablePromotionWidgetContent.class)
@JsonSerialize(as = ImmutablePromotionWidgetContent.class)
@Value.Immutable
public interface PromotionWidgetContent extends BasePromotionWidgetContent {
}
