package com.amazon.ihm.richard.splash;

/**
 * Various configuration categories for configuration screen.
 */
public final class ConfigurationCategory {

    /**
     * Holds only constants and is never instantiated.
     */
    private ConfigurationCategory() {

    }

    public static final String CONFIGURATION_PAYMENT_PREFERENCE = "PaymentPreference";
}
