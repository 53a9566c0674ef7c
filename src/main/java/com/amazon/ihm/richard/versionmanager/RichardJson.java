package com.amazon.ihm.richard.versionmanager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 * Class that represents the JSON with the version information. The JsonCreator
 * and JsonProperty annotations are Jackson specific.
 *
 *
 */
public class RichardJson {
    private final Integer build;
    private final String apkIdentifier;

    /**
     * Jackson builds instances through this constructor; a missing "richard_build" or
     * "richard_apk" key leaves that field null.
     */
    @JsonCreator
    public RichardJson(@JsonProperty("richard_build") Integer build,
                       @JsonProperty("richard_apk") String apkIdentifier) {
        this.build = build;
        this.apkIdentifier = apkIdentifier;
    }

    public Integer getBuild() {
        return build;
    }

    public String getApkIdentifier() {
        return apkIdentifier;
    }
}
