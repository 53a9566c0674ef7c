/*
 * String constants for the canary, dev and stable update channels. values() returns a fresh array
 * of all three on each call.
 */
package com.amazon.ihm.fence;

public final class UpdateChannel {

    private UpdateChannel() {
    }

    public static final String CANARY = "canary";
    public static final String DEV = "dev";
    public static final String STABLE = "stable";

    /**
     * The array repeats the literals instead of using the constants, so a change to one must be
     * mirrored in the other.
     */
    public static String[] values() {
        return new String[] {
                "canary", "dev", "stable",
        };
    }
}
