package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Widget content holding the page title. A missing JSON title leaves it null.
 */
public class TitleWidgetContent implements WidgetContent {
    private final String title;

    @JsonCreator
    public TitleWidgetContent(@JsonProperty("title") String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", getTitle())
                .toString();
    }
}
