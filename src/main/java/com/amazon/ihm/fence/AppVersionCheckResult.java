/*
 * String constants naming the results of an app version check; the private constructor prevents
 * instances.
 */
package com.amazon.ihm.fence;

public final class AppVersionCheckResult {
    public static final String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    public static final String UPDATE_RECOMMENDED = "UPDATE_RECOMMENDED";
    public static final String UPDATE_REQUIRED = "UPDATE_REQUIRED";
    public static final String UP_TO_DATE = "UP_TO_DATE";

    private AppVersionCheckResult() {
    }
}
