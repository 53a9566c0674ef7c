package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.common.ParseError;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the raw bytes of a response body; its result is the whole body. A new context starts a
 * new body.
 */
class ResponseBuffer implements ResponseParser2 {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private boolean mFinished;

    @Override
    public synchronized void setContext(final ParserContext context) {
        mBody.reset();
        mFinished = false;
    }

    @Override
    public synchronized ParseError feed(final byte[] bytes, final int length) {
        if (!mFinished) {
            mBody.write(bytes, 0, length);
        }
        return getError();
    }

    @Override
    public synchronized ParseError finish() {
        mFinished = true;
        return getError();
    }

    @Override
    public synchronized boolean isActive() {
        return !mFinished;
    }

    /**
     * Keeping bytes cannot fail.
     */
    @Override
    public ParseError getError() {
        return ParseError.ParseErrorNoError;
    }

    @Override
    public synchronized Object getResult() {
        return mBody.toByteArray();
    }

    synchronized boolean isSecondaryDone() {
        return mFinished;
    }
}
