package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * Parses a response body as it streams in: setContext once the response has arrived, feed for
 * each chunk, finish at its end.
 */
public interface ResponseParser2 {
    void setContext(ParserContext context);

    ParseError feed(byte[] bytes, int length);

    ParseError finish();

    /**
     * False once the parser wants no more data.
     */
    boolean isActive();

    ParseError getError();

    Object getResult();
}
