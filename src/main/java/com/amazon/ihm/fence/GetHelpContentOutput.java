/*
 * Holds a help-content payload as one JSON string, which Jackson supplies through the annotated
 * constructor and the getter returns unchanged.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GetHelpContentOutput {
    private String helpContentJson;

    @JsonCreator
    public GetHelpContentOutput(@JsonProperty("helpContentJson") String helpContentJson)
    {
        this.helpContentJson = helpContentJson;
    }

    public String getHelpContentJson()
    {
        return helpContentJson;
    }
}
