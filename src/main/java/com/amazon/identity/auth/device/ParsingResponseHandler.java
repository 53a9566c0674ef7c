package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.common.ParseError;

/**
 * Feeds a request's response to a parser and tells the callback the outcome: onStart at the first
 * event, then onSuccess with the parser's result, or onAuthenticationFailed when the request or
 * the parsing failed, and onFinish last.
 */
class ParsingResponseHandler implements ResponseListener {
    private static final String TAG = "ParsingResponseHandler";

    private final ResponseParser2 mParser;
    private final AuthCallback mCallback;
    private final String mRequest;
    private boolean mStarted;

    /**
     * @param request names the request in the log
     */
    ParsingResponseHandler(final ResponseParser2 parser, final AuthCallback callback, final String request) {
        this.mParser = parser;
        this.mCallback = callback;
        this.mRequest = request;
    }

    @Override
    public void onParsed(final ParserContext context) {
        start();
        Logger2.info(TAG, mRequest + " answered " + context.getStatusCode());
        mParser.setContext(context);
    }

    @Override
    public void onData(final byte[] responseBuffer, final int bytesRead) {
        if (mParser.isActive()) {
            mParser.feed(responseBuffer, bytesRead);
        }
    }

    @Override
    public void onSuccess() {
        start();
        final ParseError error = mParser.finish();
        if (error == ParseError.ParseErrorNoError) {
            mCallback.onSuccess(mParser.getResult());
        } else {
            Logger2.warn(TAG, "%s: response not parsed (%s)", mRequest, error);
            mCallback.onAuthenticationFailed();
        }
        mCallback.onFinish();
    }

    @Override
    public void onFailure() {
        fail("the server failed");
    }

    @Override
    public void onNetworkError() {
        fail("network error");
    }

    private void fail(final String why) {
        start();
        Logger2.warn(TAG, "%s failed: %s", mRequest, why);
        mCallback.onAuthenticationFailed();
        mCallback.onFinish();
    }

    private void start() {
        if (!mStarted) {
            mStarted = true;
            mCallback.onStart();
        }
    }
}
