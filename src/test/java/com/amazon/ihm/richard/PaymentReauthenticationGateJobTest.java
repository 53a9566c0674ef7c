package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.amazon.ihm.richard.authentication.pin.PinActivity;
import com.amazon.ihm.richard.authentication.pin.PinJobTest;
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
        PinJobTest.setUpPin(walk, main, "2468");

        walk.deepLink(PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);
        PinActivity verify = walk.openStarted(PinActivity.class);
        PinJobTest.type(verify, "1357");
        assertTrue(AppWalk.visibleTexts(verify.getWindow().getDecorView()).contains(verify.getString(R.string.pin_error_message)));
        assertFalse(verify.isFinishing());
        PinJobTest.type(verify, "2468");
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

    /** The cards the payment card screen lists, 0 while it waits for the gate. */
    private static int shownCards(RichardActivity main) {
        RecyclerView list = main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        return list.isShown() && list.getAdapter() != null ? list.getAdapter().getItemCount() - 2 : 0;
    }
}
