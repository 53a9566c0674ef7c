package com.amazon.ihm.richard.authentication;

import static com.amazon.ihm.richard.authentication.AuthenticationSetup.cam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.Events.AuthenticationResult.AuthenticationOutcome;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.authentication.pin.PinActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The check on coming back to the app (CentralAuthenticationManager, ingress APP_FOREGROUND): fingerprint,
 * then PIN, then the password, and the error screen when the last of them fails. Fingerprints run on
 * the platform's fingerprint service as Robolectric provides it.
 */
@Config(qualifiers = "h1200dp")
public class ReauthenticationJobTest extends StandInTestBase {
    private ShadowFingerprintManager fingerprints;

    /** A device with a fingerprint sensor, an enrolled finger and a secure lock screen. */
    @Before
    public void fingerprintDevice() {
        fingerprints = AuthenticationSetup.fingerprintDevice();
        fingerprints.setHasEnrolledFingerprints(true);
    }

    @Test
    public void comingBackAsksForFingerprintThenPinThenPasswordAndShowsTheErrorWhenThatFails() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        askOnReturn(walk, main, true, true);

        walk.background();
        walk.foreground();
        FingerprintActivity fingerprint = walk.openStarted(FingerprintActivity.class);
        fingerprints.authenticationFails();
        AppWalk.settle();
        assertEquals(fingerprint.getString(R.string.please_retry),
                ((TextView) fingerprint.findViewById(R.id.fingerprint_message)).getText().toString());
        AppWalk.click(fingerprint.findViewById(R.id.fingerprint_cancel_button));
        walk.returnToPrevious();
        PinActivity pin = walk.openStarted(PinActivity.class);
        assertEquals(PinActivity.ACTION_VERIFY, pin.getIntent().getAction());
        AppWalk.click(pin.findViewById(R.id.pin_entry_cancel)); // "Forgot PIN?"
        walk.returnToPrevious();
        System.setProperty("standin.signin.error", "NETWORK_FAILURE");
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();
        walk.openStarted(HandleReauthErrorActivity.class);
        AlertDialog error = (AlertDialog) AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(error.getWindow().getDecorView())
                .contains(main.getString(R.string.error_dialog_poor_network_body)));

        System.clearProperty("standin.signin.error");
        AppWalk.click(error.getButton(DialogInterface.BUTTON_POSITIVE)); // Try again
        walk.openStarted(AuthPortalUIActivity.class);

        assertSame(main, walk.returnToPrevious());
        assertEquals(AuthenticationOutcome.SUCCESS, cam().getLastReauthWorkflowOutcome());
        assertFalse(main.isFinishing());
    }

    /** A recognised finger lets the user in; coming back within 15 minutes asks nothing, after them it asks again. */
    @Test
    public void aRecognisedFingerLetsTheUserInForFifteenMinutes() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        askOnReturn(walk, main, true, false);

        walk.background();
        walk.foreground();
        walk.openStarted(FingerprintActivity.class);
        fingerprints.authenticationSucceeds();
        AppWalk.settle();
        assertSame(main, walk.returnToPrevious());
        assertEquals(AuthenticationOutcome.SUCCESS, cam().getLastReauthWorkflowOutcome());

        ShadowSystemClock.advanceBy(14, TimeUnit.MINUTES);
        walk.background();
        walk.foreground();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ShadowSystemClock.advanceBy(2, TimeUnit.MINUTES);
        walk.background();
        walk.foreground();
        walk.openStarted(FingerprintActivity.class);
    }

    /**
     * Cancel on the error screen of the check on return ends the check and closes the app. Robolectric's
     * finishAffinity finishes only the activity it is called on, so the closing is read from the record
     * the app makes just before it.
     */
    @Test
    public void cancellingTheErrorScreenEndsTheCheckAndClosesTheApp() {
        AppWalk walk = new AppWalk();
        askOnReturn(walk, walk.openMain(), false, false);
        System.setProperty("standin.signin.error", "NETWORK_FAILURE");

        walk.background();
        walk.foreground();
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();
        Activity errorScreen = walk.openStarted(HandleReauthErrorActivity.class);
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));

        assertEquals(AuthenticationOutcome.CANCELLED, cam().getLastReauthWorkflowOutcome());
        assertTrue(errorScreen.isFinishing());
        assertTrue(AppWalk.metricLogged("CentralAuthManager", "ForegroundReauthCancelled=1.0"));
    }

    /**
     * Turns on the check when the app comes back (as the settings' "when the app opens" does), and the
     * fingerprint and PIN methods if asked. Fingerprint goes on after a password check. Changing the
     * ingress forgets the last check, so the next return asks.
     */
    private static void askOnReturn(AppWalk walk, RichardActivity main, boolean fingerprint, boolean pin) {
        if (fingerprint) {
            AuthenticationSetup.setMethod(main, AuthenticationMethod.FINGERPRINT, true);
            walk.openStarted(AuthPortalUIActivity.class);
            walk.returnToPrevious();
            assertTrue(cam().isAuthenticationMethodEnabled(AuthenticationMethod.FINGERPRINT));
        }
        if (pin) {
            AuthenticationSetup.setMethod(main, AuthenticationMethod.PIN, true);
        }
        cam().setAuthenticationIngressState(AuthenticationIngress.APP_FOREGROUND, true,
                new CentralAuthenticationManager.SetAuthenticationIngressStateCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }
}
