package com.amazon.ihm.richard.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.settings.NotificationSettingsJobTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sign-out: from the drawer (of all apps, or of just this app), forced after a refused call
 * (SignOutActivity), and after the account is removed from the device (UserDeregisteredReceiver). Each
 * clears what SignOutEvent's subscribers hold.
 */
@Config(qualifiers = "h1200dp") // a screen tall enough to lay out the drawer's last items
public class SignOutJobTest extends StandInTestBase {
    private static final String ACCOUNT = "local-customer-1";

    @Test
    public void signingOutOfAllAppsRemovesTheAccountClearsTheCachesAndRestarts() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        leaveTracesInTheCaches();

        AlertDialog dialog = openSignOutDialog(main);
        assertEquals(main.getString(R.string.sign_out_of_all_apps),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppWalk.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertRestarted();
        assertNull(new MAPAccountManager(main).getAccount());
        assertSignedOutAndCachesCleared();
    }

    @Test
    public void signingOutOfJustThisAppKeepsTheAccountOnTheDevice() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        leaveTracesInTheCaches();

        AlertDialog dialog = openSignOutDialog(main);
        assertEquals(main.getString(R.string.sign_out_of_just_this_app),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        AppWalk.click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));

        assertRestarted();
        assertEquals(ACCOUNT, new MAPAccountManager(main).getAccount());
        assertSignedOutAndCachesCleared();
    }

    /**
     * The account leaves the device and, before the app hears of it (the change is broadcast through
     * the main thread, which the test holds), a call of the notification settings is refused: the
     * app checks the login, finds it gone, signs out and shows SignOutActivity, whose OK restarts.
     */
    @Test
    public void aCallRefusedAfterTheAccountLeftTheDeviceShowsSignOutActivity() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings/notification");
        View accountTopic = NotificationSettingsJobTest.toggle(main, 0);
        leaveTracesInTheCaches();

        new MAPAccountManager(main).deregisterAccount(ACCOUNT, null);
        accountTopic.performClick();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        AppWalk.settle();

        assertNotNull(started);
        assertSignedOutAndCachesCleared();
        SignOutActivity signOut = walk.open(SignOutActivity.class, started);
        AlertDialog dialog = (AlertDialog) AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(dialog.getWindow().getDecorView())
                .contains(signOut.getString(R.string.remotely_signed_out_message)));
        AppWalk.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertRestarted();
    }

    /** The stand-in removes the account: the receiver signs the app out, which restarts when the user comes back. */
    @Test
    public void theAccountRemovedFromTheDeviceSignsTheAppOutAndItRestartsOnReturn() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        leaveTracesInTheCaches();

        new MAPAccountManager(main).deregisterAccount(ACCOUNT, null);
        RichardApplication app = RichardApplication.fromContext(main);
        // The receiver handles the change off the main thread.
        AppWalk.settleUntil(() -> app.getAuthenticationManager().getExpectedAccount() == null, 40);
        AppWalk.settle();

        assertSignedOutAndCachesCleared();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        walk.background();
        walk.foreground();
        assertRestarted();
    }

    /** A refused call while the login is still valid is made again after the token refresh, and nobody is signed out. */
    @Test
    public void aRefusedCallWithAValidLoginIsRetried() throws Exception {
        server.set("/faults/getNotificationTopics",
                "{\"type\": \"com.amazon.coral.service#AccessDeniedException\", \"remaining\": 1}");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        walk.deepLink("richard://settings/notification");

        assertEquals("0", server.get("/faults/getNotificationTopics/remaining"));
        assertEquals("Account", AppWalk.visibleTexts(NotificationSettingsJobTest.toggle(main, 0)).get(0));
        assertEquals(ACCOUNT, RichardApplication.fromContext(main).getAuthenticationManager().getExpectedAccount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** The account is gone from the device while the dialog is up: signing out of all apps fails and offers Retry. */
    @Test
    public void aSignOutThatFailsShowsTheErrorWithRetry() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AlertDialog confirmation = openSignOutDialog(main);
        new MAPAccountManager(main).deregisterAccount(ACCOUNT, null);
        AppWalk.settle();

        AppWalk.click(confirmation.getButton(DialogInterface.BUTTON_POSITIVE));
        // The sign-out runs off the main thread.
        AppWalk.settleUntil(() -> !(AppWalk.shownDialog() instanceof ProgressDialog || AppWalk.shownDialog() == confirmation), 40);

        AlertDialog error = (AlertDialog) AppWalk.shownDialog();
        assertNotNull(error);
        assertEquals(main.getString(R.string.error_dialog_general_header),
                AppWalk.visibleTexts(error.getWindow().getDecorView()).get(0));
        assertEquals(View.VISIBLE, error.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertFalse(main.isFinishing());
    }

    private static AlertDialog openSignOutDialog(RichardActivity main) {
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_sign_out));
        AlertDialog dialog = (AlertDialog) AppWalk.shownDialog();
        assertEquals(main.getString(R.string.sign_out_confirmation_title),
                AppWalk.visibleTexts(dialog.getWindow().getDecorView()).get(0));
        return dialog;
    }

    /** What a signed-in customer leaves behind: PIN unlock on, a promotion seen, the feature flags fetched. */
    private static void leaveTracesInTheCaches() {
        RichardApplication app = RichardApplication.fromContext(RuntimeEnvironment.getApplication());
        AuthenticationSetup.setMethod(null, AuthenticationMethod.PIN, true);
        app.getPromotionsManager().markPromotionViewed("promo-juice");
        assertTrue(app.getCentralAuthenticationManager().isAuthenticationMethodEnabled(AuthenticationMethod.PIN));
        assertFalse(app.getFeatureManager().getActiveFeatures().isEmpty());
    }

    /** The app no longer counts as signed in, and SignOutEvent's subscribers have cleared what they hold. */
    private static void assertSignedOutAndCachesCleared() {
        RichardApplication app = RichardApplication.fromContext(RuntimeEnvironment.getApplication());
        assertNull(app.getAuthenticationManager().getExpectedAccount());
        assertFalse(app.getCentralAuthenticationManager().isAuthenticationMethodEnabled(AuthenticationMethod.PIN));
        assertTrue(app.getSharedPreferences("pref_promotion_viewed_status", 0).getAll().isEmpty());
        assertTrue(app.getFeatureManager().getActiveFeatures().isEmpty());
    }

    /** The app is started again from its splash screen. */
    private static void assertRestarted() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = AppWalk.awaitStarted()) != null) {
            started.add(intent.getComponent().getClassName());
            if (started.contains(SplashActivity.class.getName())) {
                return;
            }
        }
        throw new AssertionError("The splash screen did not start; started: " + started);
    }
}
