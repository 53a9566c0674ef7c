package com.amazon.ihm.richard.util;

/**
 * The interface for fragments that display an on-screen keyboard.
 * Methods and the like should be added to this class as needed.
 *
 */
public interface KeyboardFragment {
}
