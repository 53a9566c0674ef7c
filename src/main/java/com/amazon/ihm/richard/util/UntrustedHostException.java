package com.amazon.ihm.richard.util;

/**
 * Thrown when an untrusted host is used.
 */
public class UntrustedHostException extends RuntimeException {
}
