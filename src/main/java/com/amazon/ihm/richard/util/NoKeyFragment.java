package com.amazon.ihm.richard.util;

/**
 * Marker interface for fragments that don't need a key.
 */

public interface NoKeyFragment {
}
