package com.amazon.ihm.richard.util;

/**
 * The exception representing the state of there being no connection to a network since no network is available.
 */
public class NoNetworkException extends Exception { }
