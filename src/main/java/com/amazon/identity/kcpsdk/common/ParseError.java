package com.amazon.identity.kcpsdk.common;

/**
 * The outcome of parsing a response body.
 */
public enum ParseError {
    ParseErrorNoError,
    ParseErrorMalformedBody
}
