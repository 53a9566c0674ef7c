// Stand-in for com.amazon.weblab.mobile.model.TreatmentAssignment of the weblab client library (not served).
package com.amazon.weblab.mobile.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The treatment a weblab is assigned, with its allocation version and dates; saved with the
 * backup. The keep-in-cache time is when the assignment was last read (epoch milliseconds), and
 * the allocation-changed flag marks an assignment that differs from the one it replaced.
 */
public class TreatmentAssignment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mWeblabName;
    private final String mTreatment;
    private final String mVersion;
    private final Date mDateModified;
    private final Date mDateExpiration;
    private final boolean mMayTrigger;
    private long mKeepInCacheDateInMillis;
    private boolean mAllocationChanged;

    public TreatmentAssignment(final String weblabName, final String treatment, final String version,
            final Date dateModified, final Date dateExpiration, final boolean mayTrigger,
            final long keepInCacheDateInMillis) {
        mWeblabName = weblabName;
        mTreatment = treatment;
        mVersion = version;
        mDateModified = dateModified;
        mDateExpiration = dateExpiration;
        mMayTrigger = mayTrigger;
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public String getWeblabName() {
        return mWeblabName;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public String getVersion() {
        return mVersion;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public Date getDateExpiration() {
        return mDateExpiration;
    }

    /**
     * @return true if the service allows a trigger for this assignment.
     */
    public boolean getMayTrigger() {
        return mMayTrigger;
    }

    public long getKeepInCacheDateInMillis() {
        return mKeepInCacheDateInMillis;
    }

    public void setKeepInCacheDateInMillis(final long keepInCacheDateInMillis) {
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public boolean isAllocationChanged() {
        return mAllocationChanged;
    }

    public void setAllocationChanged(final boolean allocationChanged) {
        mAllocationChanged = allocationChanged;
    }
}
