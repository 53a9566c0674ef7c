/*
 * Walks the settings screen, reached from the drawer or by deep link, and checks two of its
 * controls against the authentication state in cam(). The trigger selector is a separate fragment
 * that switches the APP_FOREGROUND ingress on or off, and the summary text on the settings screen
 * follows the choice. The fingerprint row shows a setup dialog until a finger is enrolled, then a
 * confirmation that leads through the auth portal before the method is enabled. The helpers open
 * the selector and read the summary and dialog texts from whatever fragment or dialog is showing.
 */
package com.amazon.ihm.richard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.amazon.ihm.richard.authentication.AuthenticationSetup.cam;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.AuthenticationSetup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The settings screen from the drawer, and its selector of when to ask for a PIN or fingerprint. */
@Config(qualifiers = "h1200dp") // a screen tall enough to lay out the drawer's last items
public class SettingsJobTest extends StandInTestBase {

    @Test
    public void theAuthTriggersSelectorSwitchesBetweenAppLaunchAndPaymentCardsOnly() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // The drawer item is clicked directly, without opening the drawer first.
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_settings));
        assertTrue(main.getVisibleFragment() instanceof SettingsFragment);
        // Before any choice, the summary shows the payment-cards-only status.
        assertEquals(main.getString(R.string.pref_auth_triggers_payment_cards_status), triggerSummary(main));

        // openSelector has already asserted that the selector fragment replaced the settings
        // screen.
        RadioButton appLaunch = openSelector(main).findViewById(R.id.app_launch);
        assertFalse(appLaunch.isChecked());
        AppWalk.click(appLaunch);

        // Choosing app launch enables the foreground ingress and returns straight to the settings
        // screen with the app-launch summary.
        assertTrue(cam().isAuthenticationIngressEnabled(AuthenticationIngress.APP_FOREGROUND));
        assertTrue(main.getVisibleFragment() instanceof SettingsFragment);
        assertEquals(main.getString(R.string.pref_auth_triggers_app_launch_status), triggerSummary(main));

        View selector = openSelector(main);
        assertTrue(((RadioButton) selector.findViewById(R.id.app_launch)).isChecked());
        // Picking payment cards only turns the foreground ingress off again and restores the first
        // summary.
        AppWalk.click(selector.findViewById(R.id.payment_cards_only));

        assertFalse(cam().isAuthenticationIngressEnabled(AuthenticationIngress.APP_FOREGROUND));
        assertEquals(main.getString(R.string.pref_auth_triggers_payment_cards_status), triggerSummary(main));
    }

    /** Fingerprint unlock: first a finger must be enrolled in the system, then the user confirms and gives the password. */
    @Test
    public void fingerprintUnlockNeedsAnEnrolledFingerThenAConfirmationAndThePassword() {
        // The shadow is kept so a finger can be enrolled partway through the test.
        ShadowFingerprintManager fingerprints = AuthenticationSetup.fingerprintDevice();
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink(SettingsFragment.INTENT_DATA_SETTINGS);
        View row = main.getVisibleFragment().getView().findViewById(R.id.fingerprint_unlock);
        // The fingerprint row is shown on this device.
        assertEquals(View.VISIBLE, row.getVisibility());

        AppWalk.click(row);
        AlertDialog setup = (AlertDialog) AppWalk.shownDialog();
        assertEquals(main.getString(R.string.fingerprint_setup_title), dialogTexts(setup)[0]);
        AppWalk.click(setup.getButton(DialogInterface.BUTTON_POSITIVE));
        // With no finger enrolled, the positive button sends the user to the system security
        // settings and leaves fingerprint unlock off.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, AppWalk.awaitStarted().getAction());
        assertFalse(cam().isAuthenticationMethodEnabled(AuthenticationMethod.FINGERPRINT));

        // Once a finger is enrolled, the same tap shows the consequences dialog instead of setup.
        fingerprints.setHasEnrolledFingerprints(true);
        AppWalk.click(row);
        AlertDialog consequences = (AlertDialog) AppWalk.shownDialog();
        assertEquals(main.getString(R.string.fingerprint_consequences_title), dialogTexts(consequences)[0]);
        AppWalk.click(consequences.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming starts the auth portal activity; finishing it and returning is what enables
        // fingerprint unlock.
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();

        assertTrue(cam().isAuthenticationMethodEnabled(AuthenticationMethod.FINGERPRINT));
    }

    /** Opens the selector from the settings screen and returns its view. */
    private static View openSelector(RichardActivity main) {
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.auth_triggers));
        assertTrue(main.getVisibleFragment() instanceof SettingsFragment.AuthTriggersSelectorFragment);
        // Returns the root view of the selector fragment, where the radio buttons are looked up.
        return main.getVisibleFragment().getView();
    }

    private static String triggerSummary(RichardActivity main) {
        // Reads the summary from whichever fragment is visible, so the settings screen must be in
        // front.
        return ((TextView) main.getVisibleFragment().getView().findViewById(R.id.auth_trigger_selection)).getText().toString();
    }

    private static String[] dialogTexts(AlertDialog dialog) {
        // The first entry is the dialog's title, which the test compares against string resources.
        return AppWalk.visibleTexts(dialog.getWindow().getDecorView()).toArray(new String[0]);
    }
}
