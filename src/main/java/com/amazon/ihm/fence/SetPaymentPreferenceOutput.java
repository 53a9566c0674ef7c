package com.amazon.ihm.fence;

/**
 * Marker output for {@link SetPaymentPreferenceInput}.
 */
public class SetPaymentPreferenceOutput {
}
