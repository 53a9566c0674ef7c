package com.amazon.ihm.richard.util;

import java.util.UUID;

/**
 * A wrapper for generating random UUID strings.
 */
public class UUIDFactory {

    /**
     * Each call returns a new random UUID string.
     */
    public String newUUIDString() {
        return UUID.randomUUID().toString();
    }
}
