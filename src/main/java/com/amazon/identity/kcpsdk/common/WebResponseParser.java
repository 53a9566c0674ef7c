package com.amazon.identity.kcpsdk.common;

import com.amazon.identity.auth.device.Logger2;

/**
 * Parses a response body that arrives in chunks. Subclasses take each chunk in parseBodyChunk and
 * build their result in parseResponseBody once the whole body is in. After a parse error, later
 * chunks and the end of the body are ignored.
 */
public abstract class WebResponseParser {
    private final String mName;
    private ParseError mParseError = ParseError.ParseErrorNoError;
    private boolean mComplete;

    /**
     * @param name the parser's name, the tag of its log lines
     */
    protected WebResponseParser(final String name) {
        mName = name;
    }

    /**
     * The result, once the body has been parsed without error; null before that.
     */
    public abstract Object getParseResult();

    protected abstract void parseBodyChunk(byte[] bytes, long length);

    protected abstract void parseResponseBody();

    public final void parseChunk(final byte[] bytes, final long length) {
        if (isParsing()) {
            parseBodyChunk(bytes, length);
        }
    }

    public final void endParse() {
        if (isParsing()) {
            parseResponseBody();
            mComplete = true;
        }
    }

    /**
     * True until the body has been parsed or a parse error was set.
     */
    public boolean isParsing() {
        return !mComplete && mParseError == ParseError.ParseErrorNoError;
    }

    public ParseError getParseError() {
        return mParseError;
    }

    protected void setParseError(final ParseError parseError) {
        Logger2.warn(mName, "Parse error: %s", parseError);
        mParseError = parseError;
    }
}
