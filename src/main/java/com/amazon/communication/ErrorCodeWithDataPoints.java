package com.amazon.communication;

import com.amazon.client.metrics.DataPointEnvelope;

import java.util.List;

/**
 * An error code together with the metric data points that describe it.
 * {@link ErrorCodeWithDataPointsEnvelope} carries it through a Parcel.
 */
public class ErrorCodeWithDataPoints {
    private final int mCode;
    private final List<DataPointEnvelope> mDataPoints;

    public ErrorCodeWithDataPoints(final int code, final List<DataPointEnvelope> dataPoints) {
        mCode = code;
        mDataPoints = dataPoints;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * @return the data points (the list itself, not a copy).
     */
    public List<DataPointEnvelope> getDataPoints() {
        return mDataPoints;
    }
}
