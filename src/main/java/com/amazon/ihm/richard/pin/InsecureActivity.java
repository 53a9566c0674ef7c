package com.amazon.ihm.richard.pin;

/**
 * Marker interface for insecure activities.
 */
public interface InsecureActivity {
}
