package com.amazon.identity.kcpsdk.common;

import com.amazon.identity.auth.device.BackoffInfo;

import java.io.IOException;

/**
 * Signals that a request is being backed off.
 */
public class BackoffException extends IOException {
    private final int mErrorCode;
    private final String mErrorMsg;
    private final BackoffInfo mBackoffInfo;

    public BackoffException(String errorMsg, BackoffInfo backoffInfo) {
        this(errorMsg, backoffInfo, (byte) 0);
    }

    /**
     * The byte argument is ignored; it only gives this overload a distinct signature for the
     * two-argument constructor to call.
     */
    public BackoffException(String errorMsg, BackoffInfo backoffInfo, byte unused) {
        super(errorMsg);
        // No error code has been computed yet; -1 stands in for it.
        mErrorCode = -1;
        mErrorMsg = errorMsg;
        mBackoffInfo = backoffInfo;
    }
}
