// Stand-in for the sign-in library's ParseErrorException (com.amazon.identity.kcpsdk.auth, not served by any registry): a response body that could not be parsed.
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * Thrown by a response parser whose body does not parse; carries the parse error.
 */
public class ParseErrorException extends Exception {
    private final ParseError parseError;

    public ParseErrorException(final ParseError parseError) {
        super("Response could not be parsed: " + parseError);
        this.parseError = parseError;
    }

    public ParseError getParseError() {
        return parseError;
    }
}
