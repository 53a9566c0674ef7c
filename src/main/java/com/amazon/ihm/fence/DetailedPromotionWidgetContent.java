/*
 * Immutable promotion widget content that adds a promotion id and styled link extra info to the
 * base link title, image URL and destination; JSON goes through
 * ImmutableDetailedPromotionWidgetContent.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableDetailedPromotionWidgetContent.class)
@JsonDeserialize(as = ImmutableDetailedPromotionWidgetContent.class)
public interface DetailedPromotionWidgetContent extends BasePromotionWidgetContent {

    @JsonProperty("promotionId")
    String getPromotionId();

    @JsonProperty("linkExtraInfo")
    StyledString getLinkExtraInfo();
}
