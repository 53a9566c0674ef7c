/*
 * Forwards each ResponseParser2 call to the wrapped WebResponseParser, so the wrapped parser alone
 * decides the error, the result and when to stop taking data.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

/**
 * Lets a WebResponseParser serve as a ResponseParser2.
 */
class ResponseParserAdapter implements ResponseParser2 {
    private final WebResponseParser mParser;

    ResponseParserAdapter(final WebResponseParser parser) {
        this.mParser = parser;
    }

    /**
     * A web response parser reads the body alone.
     */
    @Override
    public void setContext(final ParserContext context) {
    }

    @Override
    public ParseError feed(final byte[] bytes, final int length) {
        // The return of parseChunk is not used; the outcome is read back through getParseError
        // once the chunk is handled.
        mParser.parseChunk(bytes, length);
        return mParser.getParseError();
    }

    @Override
    public ParseError finish() {
        mParser.endParse();
        return mParser.getParseError();
    }

    @Override
    public boolean isActive() {
        // ParsingResponseHandler stops calling feed once this turns false, so the wrapped parser
        // ends the data flow.
        return mParser.isParsing();
    }

    @Override
    public ParseError getError() {
        return mParser.getParseError();
    }

    @Override
    public Object getResult() {
        return mParser.getParseResult();
    }
}
