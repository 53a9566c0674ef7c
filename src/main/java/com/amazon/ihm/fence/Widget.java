/*
 * Jackson-built widget record made of identifying strings plus a WidgetContent payload. Its
 * concrete class is picked from the sibling "type" property. The constructor sets every field, and
 * content is the only field setContent can replace afterwards. The type-name constants come from
 * WidgetType, and any name without a mapping falls back to UnknownWidgetContent instead of
 * failing.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

public class Widget {

    private final String creativeId;
    private final String placementId;
    private final String contentId;
    private final String type;
    /**
     * Not final, unlike the other fields, because setContent may replace it after construction.
     */
    private WidgetContent content;
    private final String refMarker;

    @JsonCreator
    public Widget(@JsonProperty("creativeId") final String creativeId,
                  @JsonProperty("placementId") final String placementId,
                  @JsonProperty("contentId") final String contentId,
                  @JsonProperty("type") final String type,
                  @JsonProperty("content") final WidgetContent content,
                  @JsonProperty("refMarker") final String refMarker) {
        this.creativeId = creativeId;
        this.placementId = placementId;
        this.contentId = contentId;
        this.type = type;
        this.content = content;
        this.refMarker = refMarker;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getType() {
        return type;
    }

    public String getRefMarker() {
        return refMarker;
    }

    /**
     * The "type" value sits beside "content" in the same JSON object and selects the content class
     * by name; for example {"type":"TEXT","content":{...}} gives a TextWidgetContent, while an
     * unlisted name gives UnknownWidgetContent.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "type",
            defaultImpl = UnknownWidgetContent.class)
    @JsonSubTypes({
            // LARGE_BILLBOARD and SMALL_BILLBOARD both map to BillboardWidgetContent, so the
            // content class alone can't tell the two sizes apart; getType still holds the name.
            @JsonSubTypes.Type(value = AsinListWidgetContent.class, name = WidgetType.ASIN_LIST),
            @JsonSubTypes.Type(value = FeaturedProductWidgetContent.class, name = WidgetType.FEATURED_PRODUCT),
            @JsonSubTypes.Type(value = BillboardWidgetContent.class, name = WidgetType.LARGE_BILLBOARD),
            @JsonSubTypes.Type(value = ProductFourPackWidgetContent.class, name = WidgetType.PRODUCT_4PACK),
            @JsonSubTypes.Type(value = PromotionWidgetContent.class, name = WidgetType.PROMOTION),
            @JsonSubTypes.Type(value = DetailedPromotionWidgetContent.class, name = WidgetType.DETAILED_PROMOTION),
            @JsonSubTypes.Type(value = BillboardWidgetContent.class, name = WidgetType.SMALL_BILLBOARD),
            @JsonSubTypes.Type(value = TextWidgetContent.class, name = WidgetType.TEXT),
            @JsonSubTypes.Type(value = TitleWidgetContent.class, name = WidgetType.TITLE),
    })
    public void setContent(final WidgetContent content) {
        this.content = content;
    }

    public WidgetContent getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Content is left out, so the string shows only the identifiers, type and refMarker.
        return MoreObjects.toStringHelper(this)
                .add("creativeId", getCreativeId())
                .add("placementId", getPlacementId())
                .add("contentId", getContentId())
                .add("type", getType())
                .add("refMarker", getRefMarker())
                .toString();
    }
}
