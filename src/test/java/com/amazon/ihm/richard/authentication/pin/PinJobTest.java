package com.amazon.ihm.richard.authentication.pin;

import static com.amazon.ihm.richard.authentication.AuthenticationSetup.cam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.AuthenticationSetup;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * PinActivity: a PIN created and confirmed from Settings, then reset; a confirmation that differs; three wrong PINs;
 * a locked PIN turned off with the password; a success its closed screen could not take.
 */
@Config(qualifiers = "h1200dp") // tall enough to lay out the whole number pad
public class PinJobTest extends StandInTestBase {

    @Test
    public void aPinIsCreatedConfirmedAndResetFromSettings() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings");
        View settings = main.getVisibleFragment().getView();
        assertEquals(View.GONE, settings.findViewById(R.id.reset_pin).getVisibility());

        AppWalk.click(settings.findViewById(R.id.pin_unlock));
        walk.openStarted(AuthPortalUIActivity.class); // the password first
        walk.returnToPrevious();
        Intent create = AppWalk.awaitStarted();
        assertEquals(PinActivity.ACTION_CREATE, create.getAction());
        PinActivity pin = walk.open(PinActivity.class, create);
        assertTitle(pin, R.string.pin_create_message);
        type(pin, "1234");
        assertTitle(pin, R.string.pin_confirm_message);
        type(pin, "1234");
        returnResult(walk, main, pin, create);
        assertTrue(cam().isAuthenticationMethodEnabled(AuthenticationMethod.PIN));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.reset_pin).getVisibility());

        AppWalk.click(settings.findViewById(R.id.reset_pin));
        PinActivity verify = walk.openStarted(PinActivity.class); // the PIN is asked before it can change
        assertTitle(verify, R.string.pin_verify_message);
        type(verify, "1234");
        walk.returnToPrevious();
        Intent update = AppWalk.awaitStarted();
        assertEquals(PinActivity.ACTION_UPDATE, update.getAction());
        PinActivity reset = walk.open(PinActivity.class, update);
        assertTitle(reset, R.string.pin_update_message);
        type(reset, "5678");
        assertTitle(reset, R.string.pin_confirm_message);
        type(reset, "5678");
        returnResult(walk, main, reset, update);

        PinActivity check = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        type(check, "1234");
        assertEquals(View.VISIBLE, check.findViewById(R.id.edit_pin_error_message).getVisibility());
        type(check, "5678");
        assertTrue(check.isFinishing());
        assertEquals(PinActivity.RESULT_CODE_SUCCEEDED, shadowOf(check).getResultCode());
    }

    @Test
    public void aLockedPinTurnedOffWithThePasswordTakesResetPinAwayFromSettings() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        setUpPin(walk, main, "1234");
        PinActivity verify = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        for (int attempt = 1; attempt <= 3; attempt++) {
            type(verify, "0000");
        }
        walk.returnToPrevious();
        walk.deepLink("richard://settings");
        View settings = main.getVisibleFragment().getView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.reset_pin).getVisibility());

        AppWalk.click(settings.findViewById(R.id.pin_unlock)); // the PIN is locked, so the password is asked
        // The sign-in screen answers and closes as it opens, so Settings only resumes, without a new start.
        walk.openStarted(AuthPortalUIActivity.class);
        assertFalse(cam().isAuthenticationMethodEnabled(AuthenticationMethod.PIN));
        assertEquals(View.GONE, settings.findViewById(R.id.reset_pin).getVisibility());
    }

    @Test
    public void aSuccessThatCameAfterItsScreenClosedDoesNotUnlockTheNextRequest() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        setUpPin(walk, main, "1234");

        PinActivity first = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        first.finish(); // closed before its check comes back
        type(first, "1234");
        walk.returnToPrevious();

        PinActivity next = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        assertFalse(next.isFinishing()); // it waits for its own PIN
    }

    @Test
    public void aConfirmationThatDiffersShowsTheMessageAndStartsOver() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        PinActivity pin = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_CREATE));
        TextView message = pin.findViewById(R.id.edit_pin_error_message);
        assertEquals(View.INVISIBLE, message.getVisibility());

        type(pin, "1234");
        type(pin, "4321");

        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(pin.getString(R.string.pin_error_message), message.getText().toString());
        assertTitle(pin, R.string.pin_create_message);
        assertFalse(pin.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("pref_pin", null));
        type(pin, "4");
        assertEquals(View.INVISIBLE, message.getVisibility()); // until the next digit
    }

    @Test
    public void threeWrongPinsLockThePinForFifteenMinutes() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        setUpPin(walk, main, "1234");

        PinActivity verify = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        View message = verify.findViewById(R.id.edit_pin_error_message);
        for (int attempt = 1; attempt <= 2; attempt++) {
            type(verify, "0000");
            assertEquals(View.VISIBLE, message.getVisibility());
            assertFalse(verify.isFinishing());
        }
        type(verify, "0000");
        assertTrue(verify.isFinishing());
        assertEquals(PinActivity.RESULT_CODE_FAILURE, shadowOf(verify).getResultCode());
        assertTrue(cam().isPinLockedOut());
        walk.returnToPrevious();

        // While locked, a PIN screen fails at once, and a check goes straight to the password.
        PinActivity locked = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        assertTrue(locked.isFinishing());
        assertEquals(PinActivity.RESULT_CODE_FAILURE, shadowOf(locked).getResultCode());
        walk.returnToPrevious();
        cam().reauthenticateIfNeeded(main, true, false, new CentralAuthenticationManager.ReauthenticateIfNeededCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception e) {
            }

            @Override
            public void onCancel() {
            }
        });
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();

        // The PIN lock is kept on the wall clock, which the app reads through Joda-Time.
        DateTimeUtils.setCurrentMillisOffset(TimeUnit.MINUTES.toMillis(15) + 1000);
        assertFalse(cam().isPinLockedOut());
        PinActivity again = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_VERIFY));
        type(again, "1234");
        assertEquals(PinActivity.RESULT_CODE_SUCCEEDED, shadowOf(again).getResultCode());
    }

    private static Intent pinIntent(RichardActivity main, String action) {
        return new Intent(main, PinActivity.class).setAction(action).putExtra("RequestId", UUID.randomUUID().toString());
    }

    /** A PIN set up as Settings does it: created on the PIN screen, then PIN unlock turned on. */
    public static void setUpPin(AppWalk walk, RichardActivity main, String digits) {
        PinActivity create = walk.open(PinActivity.class, pinIntent(main, PinActivity.ACTION_CREATE));
        type(create, digits);
        type(create, digits);
        walk.returnToPrevious();
        AuthenticationSetup.setMethod(main, AuthenticationMethod.PIN, true);
    }

    /** Taps the digits on the pad, waits out the short pause before the next step and the PIN's check. */
    public static void type(PinActivity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            View text = AppWalk.find(pin.findViewById(R.id.pin_entry_pad),
                    view -> view.getId() == R.id.text && String.valueOf(digit).contentEquals(((TextView) view).getText()));
            if (text == null) {
                throw new AssertionError("No key " + digit + " on the pad");
            }
            ((View) text.getParent()).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A full PIN is taken when the pad is cleared for the next step or the screen finishes; it is
        // hashed off the main thread.
        View firstDigitLine = pin.findViewById(R.id.pin_entry_input_line_0);
        AppWalk.settleUntil(() -> digits.length() != 4 || pin.isFinishing() || firstDigitLine.isSelected(), 40);
        AppWalk.settle();
    }

    private static void assertTitle(PinActivity pin, int title) {
        assertEquals(pin.getString(title), ((TextView) pin.findViewById(R.id.edit_pin_title)).getText().toString());
    }

    /** The PIN screen has finished with success; its result goes to the screen that asked for it. */
    private static void returnResult(AppWalk walk, RichardActivity main, PinActivity pin, Intent request) {
        assertTrue(pin.isFinishing());
        assertEquals(PinActivity.RESULT_CODE_SUCCEEDED, shadowOf(pin).getResultCode());
        walk.returnToPrevious();
        shadowOf(main).receiveResult(request, PinActivity.RESULT_CODE_SUCCEEDED, null);
        AppWalk.settle();
    }
}
