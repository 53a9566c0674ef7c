/*
 * Response mapping keys to Widget values, filled by Jackson from the widgets key; the map is
 * stored and returned as given, without a copy.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class GetScheduledContentOutput {

    private final Map<String, Widget> widgets;

    @JsonCreator
    public GetScheduledContentOutput(@JsonProperty("widgets") Map<String, Widget> widgets) {
        this.widgets = widgets;
    }

    public Map<String, Widget> getWidgets() {
        return widgets;
    }
}
