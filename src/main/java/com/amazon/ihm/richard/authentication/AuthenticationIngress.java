package com.amazon.ihm.richard.authentication;

/**
 * Identifies a type of Authentication operation.
 */
public enum AuthenticationIngress {
    PAYMENT_PREFERENCE,
    APP_FOREGROUND;
}
