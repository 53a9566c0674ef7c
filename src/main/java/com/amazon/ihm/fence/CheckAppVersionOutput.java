/*
 * Result of an app version check and an accompanying message; the result string is not checked
 * against the AppVersionCheckResult constants.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class CheckAppVersionOutput {

    private final String appVersionCheckResult;
    private final String message;

    /**
     * The JSON key is result, not appVersionCheckResult, so the field name and the wire name
     * differ.
     */
    @JsonCreator
    public CheckAppVersionOutput(
            @JsonProperty("result") String appVersionCheckResult,
            @JsonProperty("message") String message) {
        this.appVersionCheckResult = appVersionCheckResult;
        this.message = message;
    }

    public String getAppVersionCheckResult() {
        return appVersionCheckResult;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Labelled Output and keyed result, matching the JSON name rather than the field name.
        return MoreObjects.toStringHelper("Output")
                .add("result", getAppVersionCheckResult())
                .add("message", getMessage())
                .toString();
    }
}
