package com.amazon.ihm.android.common.logging;

public class Logs {

    /**
     * Don't allow instantiation
     */
    private Logs() {
    }

    /**
     * Truncates the tag to at most 23 characters.
     */
    public static String makeLogTag(String str) {
        // 23 is the Android log tag length limit. A 30-character name keeps its first 23; shorter
        // names are returned unchanged.
        return str.substring(0, Math.min(str.length(), 23));
    }
}
