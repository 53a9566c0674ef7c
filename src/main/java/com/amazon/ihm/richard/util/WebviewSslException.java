/*
 * Declares a checked exception with no fields or messages of its own.
 */
package com.amazon.ihm.richard.util;

public class WebviewSslException extends Exception {
}
