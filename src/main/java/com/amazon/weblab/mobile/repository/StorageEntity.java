package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a repository backup holds: the application version, the session info and the
 * assignments by weblab name.
 */
public class StorageEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mApplicationVersion;
    private final SessionInfo mSessionInfo;
    private final HashMap<String, TreatmentAssignmentWithInvalidation> mTreatments;

    public StorageEntity(final String applicationVersion, final SessionInfo sessionInfo,
            final HashMap<String, TreatmentAssignmentWithInvalidation> treatments) {
        mApplicationVersion = applicationVersion;
        mSessionInfo = sessionInfo;
        mTreatments = treatments;
    }

    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    /**
     * @return the assignments (the map itself, not a copy).
     */
    public Map<String, TreatmentAssignmentWithInvalidation> getTreatments() {
        return mTreatments;
    }
}
