package com.amazon.weblab.mobile.service;

/**
 * The stage of the weblab service a client asks; a request names it only for a stage other than
 * production.
 */
public enum MobileWeblabStage {
    PROD_STAGE("prod");

    private final String mStageValue;

    MobileWeblabStage(final String stageValue) {
        mStageValue = stageValue;
    }

    /**
     * @return the value of the "stage" query parameter.
     */
    public String getStageValue() {
        return mStageValue;
    }
}
