// Stand-in for com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState of the weblab client library (not served).
package com.amazon.weblab.mobile.experimental;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state set from the {@link PlatformWeblabs} assignments. A switch is on when its
 * weblab is assigned T1; without an assignment every switch is off.
 */
public final class PlatformWeblabsGlobalState {
    private static final String ENABLED_TREATMENT = "T1";
    private static final int FILTERING_DURATION_IN_MINUTES = 30;
    private static final int REPOSITORY_CACHE_DURATION_IN_DAYS = 7;

    private static final Map<PlatformWeblabs, TreatmentAssignment> sAssignments =
            new EnumMap<PlatformWeblabs, TreatmentAssignment>(PlatformWeblabs.class);

    private PlatformWeblabsGlobalState() {
    }

    public static synchronized void setWeblabTreatment(final PlatformWeblabs weblab,
            final TreatmentAssignment assignment) {
        sAssignments.put(weblab, assignment);
    }

    public static synchronized void clear() {
        sAssignments.clear();
    }

    public static boolean isDWRCacheFixEnabled() {
        return isEnabled(PlatformWeblabs.DWR_CACHE_FIX);
    }

    public static boolean isMlsVsDcmTestEnabled() {
        return isEnabled(PlatformWeblabs.MLS_VS_DCM_TEST);
    }

    /**
     * @return how long a recorded trigger suppresses the same trigger.
     */
    public static int getFilteringDurationInMinutes() {
        return FILTERING_DURATION_IN_MINUTES;
    }

    /**
     * @return how long an assignment that is not read stays in a restored backup.
     */
    public static int getRepositoryCacheDurationInDays() {
        return REPOSITORY_CACHE_DURATION_IN_DAYS;
    }

    /**
     * @return the platform weblab assignments that may trigger; they are triggered along with
     *         each trigger a client records.
     */
    public static synchronized List<TreatmentAssignment> getTreatmentsToTrigger() {
        final List<TreatmentAssignment> treatments = new ArrayList<TreatmentAssignment>();
        for (TreatmentAssignment assignment : sAssignments.values()) {
            if (assignment.getMayTrigger()) {
                treatments.add(assignment);
            }
        }
        return treatments;
    }

    private static synchronized boolean isEnabled(final PlatformWeblabs weblab) {
        final TreatmentAssignment assignment = sAssignments.get(weblab);
        return assignment != null && ENABLED_TREATMENT.equals(assignment.getTreatment());
    }
}
