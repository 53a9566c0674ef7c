package com.amazon.ihm.richard.util;

/**
 * Contract for allowing spans inside lists.
 */
public interface Spannable {
    /**
     * @return How many columns this element should take.
     */
    int getColumnSpan();
}
