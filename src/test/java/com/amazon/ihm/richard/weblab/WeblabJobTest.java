/*
 * Checks how the app learns experiment treatments along two paths. WeblabManager answers each
 * weblab name from the test server's treatment path. MobileWeblabManager reports the default until
 * sign-in, then the assignments it has received, and those assignments decide whether the settings
 * screen shows the notification row.
 */
package com.amazon.ihm.richard.weblab;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Experiments: WeblabManager asks Fence's getWeblabTreatmentName; MobileWeblabManager, once
 * signed in, gets its assignments through the weblab client, and they decide what the app shows.
 */
public class WeblabJobTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void weblabManagerGetsEachTreatmentFromFence() throws Exception {
        AppWalk.signIn();
        WeblabManager weblabs = RichardApplication.fromContext(app).getWeblabManager();

        assertEquals("T1", weblabs.getTreatment(Weblab.BAGS_ASSET_AB_TESTING.getName()));
        assertEquals("C", weblabs.getTreatment(Weblab.DRAWER_MENU_LABEL_AB_TESTING.getName()));
        // The body is a quoted JSON string. After it changes to C, the same manager now answers C
        // where it answered T1, so getTreatment does not keep its first result.
        server.set("/weblabs/" + Weblab.BAGS_ASSET_AB_TESTING.getName() + "/treatment", "\"C\"");
        assertEquals("C", weblabs.getTreatment(Weblab.BAGS_ASSET_AB_TESTING.getName()));
    }

    @Test
    public void theWeblabClientsAssignmentsDecideWhatTheAppShows() {
        MobileWeblabManager weblabs = RichardApplication.fromContext(app).getMobileWeblabManager();
        // Before sign-in there is no client: every weblab is at its default, C.
        assertEquals(WeblabTreatment.C, weblabs.getWeblabTreatment(Weblab.NOTIFICATIONS_OPT_OUT));

        AppWalk.signIn();
        // Assignments are not there the moment sign-in returns, so the app is settled until
        // NOTIFICATIONS_OPT_OUT reads T1 before anything is asserted.
        AppWalk.settleUntil(() -> weblabs.getWeblabTreatment(Weblab.NOTIFICATIONS_OPT_OUT) == WeblabTreatment.T1, 100);
        assertEquals(WeblabTreatment.T1, weblabs.getWeblabTreatment(Weblab.NOTIFICATIONS_OPT_OUT));
        // Assignments differ per weblab: BAGS_ASSET_AB_TESTING moves to T1 while
        // DRAWER_MENU_LABEL_AB_TESTING stays at C.
        assertEquals(WeblabTreatment.T1, weblabs.getWeblabTreatment(Weblab.BAGS_ASSET_AB_TESTING));
        assertEquals(WeblabTreatment.C, weblabs.getWeblabTreatment(Weblab.DRAWER_MENU_LABEL_AB_TESTING));

        // The notifications opt-out treatment shows the notification settings row.
        RichardActivity main = new AppWalk().reopenMain();
        // The activity is reopened after the T1 assignment has arrived. The fragment transaction
        // must settle before its view and the row inside it can be looked up.
        main.loadFragment(new SettingsFragment());
        AppWalk.settle();
        assertEquals(View.VISIBLE, main.getVisibleFragment().getView().findViewById(R.id.notification_settings).getVisibility());
    }
}
