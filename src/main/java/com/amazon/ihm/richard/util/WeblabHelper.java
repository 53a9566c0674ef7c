package com.amazon.ihm.richard.util;

import android.content.Context;

import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.weblab.MobileWeblabManager;
import com.amazon.ihm.richard.weblab.Weblab;
import com.amazon.ihm.richard.weblab.WeblabTreatment;

/**
 * A utility class for querying about how we should feature gate certain features for the
 * current user.
 */
public class WeblabHelper {

    private final MobileWeblabManager weblabManager;

    /**
     * Constructs a new {@link WeblabHelper} with the given input parameters.
     * @param context context for us to construct a weblabManager, preferably application context
     */
    public WeblabHelper(Context context) {
        // The context is used only to reach the application's weblab manager and is not retained.
        this.weblabManager = RichardApplication.fromContext(context).getMobileWeblabManager();
    }

    /**
     * Checks whether to show opt out notification to user.
     * @return true if the opt out notification should be shown to the user.
     */
    public boolean shouldShowOptOutNotification() {
        return isCurrentUserInTreatmentGroup(Weblab.NOTIFICATIONS_OPT_OUT);
    }

    /**
     * Queries the weblab manager to get information about whether the user is in the
     * treatment group of the given weblab experiment.
     * @param weblabToCheck weblab to check
     * @return true if the user's treatment for the weblab is T1
     */
    public boolean isCurrentUserInTreatmentGroup(Weblab weblabToCheck) {
        // Only T1 counts, so control and every other treatment yield false.
        WeblabTreatment treatment = weblabManager.getWeblabTreatment(weblabToCheck);
        return treatment == WeblabTreatment.T1;
    }
}
