/*
 * Widget content of three strings, a title, a body and fine print, built by Jackson and printed in
 * full by toString.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * As a WidgetContent it shares a type with ProductFourPackWidgetContent and UnknownWidgetContent.
 */
public class TextWidgetContent implements WidgetContent {
    private final String title;
    private final String body;
    private final String finePrint;

    /**
     * No field is required, so any JSON key left out leaves that string null.
     */
    @JsonCreator
    public TextWidgetContent(
            @JsonProperty("title") String title,
            @JsonProperty("body") String body,
            @JsonProperty("finePrint") String finePrint) {
        this.title = title;
        this.body = body;
        this.finePrint = finePrint;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getFinePrint() {
        return finePrint;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", getTitle())
                .add("body", getBody())
                .add("finePrint", getFinePrint())
                .toString();
    }
}
