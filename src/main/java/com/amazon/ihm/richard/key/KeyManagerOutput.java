package com.amazon.ihm.richard.key;

/**
 * The output struct for {@link KeyManager#getKeyManagerOutput(MetricEvent, boolean)}.
 */
public class KeyManagerOutput {
    /**
     * This field is not set by the constructor and stays null until setRequestTimestamp is called.
     */
    private Long requestTimestamp;
    private final KeyResult result;
    private final boolean resultCached;

    /**
     * Constructor
     *
     * @param result result from key manager
     * @param resultCached flag if result was cached
     */
    public KeyManagerOutput(final KeyResult result, final boolean resultCached) {
        this.result = result;
        this.resultCached = resultCached;
    }

    /**
     * Gets the result.
     * @return the key result
     */
    public KeyResult getResult() {
        return result;
    }

    /**
     * @return flag of if result was cached
     */
    public boolean isResultCached() {
        return resultCached;
    }

    /**
     * @return The request timestamp that was used to check the key result.
     */
    public Long getRequestTimestamp() {
        return requestTimestamp;
    }

    /**
     * @param requestTimestamp The timestamp used to check the key result.
     */
    public void setRequestTimestamp(Long requestTimestamp) {
        // GenerateQRCodeLoaderOutput copies this value when it is built, so set it before that
        // point.
        this.requestTimestamp = requestTimestamp;
    }
}
