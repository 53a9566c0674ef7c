package com.amazon.ihm.richard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.List;


import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Notification settings (richard://settings/notification): the topics from getNotificationTopics, switched with updateNotificationTopicStatus. */
public class NotificationSettingsJobTest extends StandInTestBase {
    /**
     * Prefix of the server paths that hold each topic's status; the topic name is appended, as in
     * TOPICS + "/Account".
     */
    private static final String TOPICS = "/customers/local-customer-1/notificationTopics";

    @Test
    public void theTopicsComeFromTheServerAndSwitchingOneChangesItThere() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        walk.deepLink("richard://settings/notification");

        assertTrue(main.getVisibleFragment() instanceof NotificationSettingsFragment);
        // A row's visible texts come in the order name, description, state, so index 2 is the
        // ON/OFF label.
        assertEquals(Arrays.asList("Account", "Payment problems and changes to your account", "ON"), topic(main, 0));
        assertEquals(Arrays.asList("Receipts", "When a receipt for your trip is ready", "ON"), topic(main, 1));
        // The first tap turns Account off and stores "false"; the second tap below turns it back
        // on and stores "true".
        switchTopic(main, 0);
        assertEquals("false", server.get(TOPICS + "/Account"));
        assertEquals("OFF", topic(main, 0).get(2));
        switchTopic(main, 0);
        assertEquals("true", server.get(TOPICS + "/Account"));
        assertEquals("ON", topic(main, 0).get(2));
    }

    @Test
    public void aSwitchTheServerRefusesShowsTheErrorAndCancelPutsItBack() throws Exception {
        // The fault is set before the screen opens, so the toggle tap below already hits it.
        server.set("/faults/updateNotificationTopicStatus",
                "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 1}");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings/notification");

        AppWalk.click(toggle(main, 1));
        AppWalk.settleUntil(() -> AppWalk.shownDialog() != null, 40); // the update runs off the main thread

        AlertDialog error = (AlertDialog) AppWalk.shownDialog();
        assertEquals(main.getString(R.string.error_dialog_general_header),
                AppWalk.visibleTexts(error.getWindow().getDecorView()).get(0));
        // The negative button cancels, which leaves the row showing ON and nothing stored for the
        // topic.
        AppWalk.click(error.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("ON", topic(main, 1).get(2));
        assertEquals("", server.get(TOPICS + "/Receipt"));
    }

    @Test
    public void withNotificationsOffInTheSystemATapLeadsToTheSystemSettings() {
        // With notifications disabled for the app, every topic shows OFF and a tap asks to open
        // the system settings instead of calling the server.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .setNotificationsEnabled(false);
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings/notification");
        assertEquals("OFF", topic(main, 0).get(2));

        AppWalk.click(toggle(main, 0));

        AlertDialog dialog = (AlertDialog) AppWalk.shownDialog();
        assertEquals(main.getString(R.string.notification_optout_setting_dialog_title),
                AppWalk.visibleTexts(dialog.getWindow().getDecorView()).get(0));
        AppWalk.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button starts the system's per-app notification settings; Account is still
        // not written on the server.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, AppWalk.awaitStarted().getAction());
        assertEquals("", server.get(TOPICS + "/Account"));
    }

    /** Taps a topic's toggle and waits for the update, during which the toggle is disabled. */
    private static void switchTopic(RichardActivity main, int position) {
        AppWalk.click(toggle(main, position));
        // The toggle stays disabled while the update runs, so its re-enabling marks the end of the
        // update; the wait is bounded by 40 passes.
        AppWalk.settleUntil(() -> toggle(main, position).isEnabled(), 40);
    }

    /** The texts of the topic row at a position: name, description, state. */
    private static List<String> topic(RichardActivity main, int position) {
        return AppWalk.visibleTexts(row(main, position));
    }

    /** The toggle of the topic at a position (the sign-out tests tap it too). */
    public static View toggle(RichardActivity main, int position) {
        return row(main, position).findViewById(R.id.notification_settings_list_item_toggle_view);
    }

    /** The row of the topic at a position, once loaded, scrolled into view. */
    private static View row(RichardActivity main, int position) {
        RecyclerView list = main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        // The topics and the footer, once the server has answered.
        AppWalk.settleUntil(() -> list.getAdapter().getItemCount() >= position + 2, 40);
        return AppWalk.row(list, position);
    }
}
