package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;
import com.amazon.ihm.richard.authentication.pin.PinActivity;
import com.amazon.ihm.richard.payments.PaymentPreferenceFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The re-authentication gate the payment screens pass first (RichardFragmentBase.ensureAuthenticated)
 * when a PIN is set: the PIN screen, a wrong PIN, and a success that lets the screens open without
 * asking for 15 minutes. The password path through the sign-in screen is taken by the payment job tests.
 */
public class PaymentReauthenticationGateJobTest extends StandInTestBase {

    @Test
    public void withAPinTheGateRejectsAWrongOneAndAsksAgainOnlyAfterFifteenMinutes() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // A PIN set up as Settings does it: created on the PIN screen, then PIN unlock turned on.
        Activity create = walk.open(PinActivity.class,
                new Intent(main, PinActivity.class).setAction(PinActivity.ACTION_CREATE));
        typePin(create, "2468");
        typePin(create, "2468");
        walk.returnToPrevious();
        RichardApplication.fromContext(main).getCentralAuthenticationManager().setAuthenticationMethodState(main,
                AuthenticationMethod.PIN, true, new CentralAuthenticationManager.SetAuthenticationMethodStateCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        throw new AssertionError(e);
                    }
                });

        walk.deepLink(PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);
        Activity verify = walk.openStarted(PinActivity.class);
        typePin(verify, "1357");
        assertTrue(AppWalk.visibleTexts(verify.getWindow().getDecorView()).contains(verify.getString(R.string.pin_error_message)));
        assertFalse(verify.isFinishing());
        typePin(verify, "2468");
        walk.returnToPrevious();
        assertEquals(4, shownCards(main));

        main.onBackPressed();
        AppWalk.settle();
        walk.deepLink(PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(4, shownCards(main));

        main.onBackPressed();
        AppWalk.settle();
        // The app's clock moves on by 15 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        walk.deepLink(PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);
        walk.openStarted(PinActivity.class);
    }

    /** Taps the digits on the PIN screen's number pad and lets the screen act on them. */
    private static void typePin(Activity pinScreen, String pin) {
        RecyclerView pad = (RecyclerView) ((ViewGroup) pinScreen.findViewById(R.id.pin_entry_pad)).getChildAt(0);
        for (char c : pin.toCharArray()) {
            int digit = c - '0';
            pad.findViewHolderForAdapterPosition(digit == 0 ? 10 : digit - 1).itemView.performClick();
        }
        AppWalk.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppWalk.settle();
    }

    /** The cards the payment card screen lists, 0 while it waits for the gate. */
    private static int shownCards(RichardActivity main) {
        RecyclerView list = main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        return list.isShown() && list.getAdapter() != null ? list.getAdapter().getItemCount() - 2 : 0;
    }
}
