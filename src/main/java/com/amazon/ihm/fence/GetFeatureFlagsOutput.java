package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;

/**
 * The active feature flags: feature name, then key, then the value as a string.
 */
public class GetFeatureFlagsOutput {

    private final Map<String, Map<String, String>> features;

    /**
     * Jackson builds this from the features property; an absent property leaves it null.
     */
    @JsonCreator
    public GetFeatureFlagsOutput(@JsonProperty("features") Map<String, Map<String, String>> features) {
        this.features = features;
    }

    public Map<String, Map<String, String>> getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
                .add("features", getFeatures())
                .toString();
    }
}
