/*
 * Tests the choice of a default payment card for the default customer, local-customer-1, checking
 * the result both on screen and in the preferred instrument the server stores. One test chooses
 * from settings, one goes through the first-time flow started after the splash screen, and one
 * covers an expired card that cannot be chosen and a card the server refuses. openPastThePassword
 * deep-links a payment screen and passes the sign-in gate, and PayBalanceJobTest reuses it. cards
 * reads the card rows between the header and the footer, and confirm finds the visible screen's
 * confirm button.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.amazon.ihm.richard.AppWalk.row;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Choosing the default payment card (PaymentPreferenceFragment) against the stand-in server. */
public class PaymentPreferenceJobTest extends StandInTestBase {

    @Test
    public void aCardChosenFromSettingsBecomesTheDefault() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings");
        // Opens the payment cards entry of the settings screen.
        AppWalk.click(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.payment_cards));
        // The card screen first asks for the password: the sign-in portal opens and the walk
        // returns from it.
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();

        // Rows 1 to 4 hold the cards in this order, so row 2 below is the Mastercard ending 5454.
        assertEquals(Arrays.asList(card(main, "Visa", "4242"), card(main, "Mastercard", "5454"),
                card(main, "American Express", "1005"), card(main, "Visa", "7788")), cards(main));
        AppWalk.click(row(main, 2));
        AppWalk.click(confirm(main));

        // The chosen card, pi-alex-mc, becomes the server's preferred instrument, and the app goes
        // back to settings with the success message.
        assertEquals("\"pi-alex-mc\"", server.get("/customers/local-customer-1/preferredPaymentInstrumentId"));
        assertTrue(main.getVisibleFragment() instanceof SettingsFragment);
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.payment_instrument_success_message)));
    }

    @Test
    public void theFirstTimeFlowFromTheSplashSavesTheChosenCardWithoutAskingAgain() throws Exception {
        // The customer starts with no default card, stored as JSON null.
        server.set("/customers/local-customer-1/preferredPaymentInstrumentId", "null");
        // With the tutorial marked as seen, the splash screen goes on to sign-in.
        skipTutorial();
        AppWalk walk = new AppWalk();
        walk.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();
        // The intent started after sign-in is the first-time flow; it is taken here, before
        // openMain, and handed to the main activity afterwards.
        Intent firstTimeFlow = AppWalk.awaitStarted();
        RichardActivity main = walk.openMain();
        walk.deepLink(firstTimeFlow);

        // Confirm stays disabled until a card is picked.
        assertFalse(confirm(main).isEnabled());
        // Cancelling shows the skip-setup warning; its negative button leaves the chooser open, as
        // the next clicks show.
        AppWalk.click(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.payment_cancel));
        assertTrue(AppWalk.dialogTexts().contains(main.getString(R.string.payment_preference_skip_setup_warning)));
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        AppWalk.click(row(main, 2));
        AppWalk.click(confirm(main));

        // Nothing further is started after confirming: the flow does not ask again, and the card
        // is saved on the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals("\"pi-alex-mc\"", server.get("/customers/local-customer-1/preferredPaymentInstrumentId"));
    }

    @Test
    public void anExpiredCardCannotBeChosenAndACardTheServerRefusesShowsWhy() throws Exception {
        RichardActivity main = openPastThePassword(new AppWalk(), "richard://settings/payments/preference");

        // Row 3 is the card labelled expired; tapping it leaves confirm disabled.
        View expired = row(main, 3);
        assertEquals(main.getString(R.string.payment_preference_expired),
                ((TextView) expired.findViewById(R.id.payment_instrument_expirationLabel)).getText().toString());
        AppWalk.click(expired);
        assertFalse(confirm(main).isEnabled());

        // The server refuses the card in row 4; the refusal appears as an inline error on that
        // row.
        AppWalk.click(row(main, 4));
        AppWalk.click(confirm(main));

        assertEquals(main.getString(R.string.payment_preference_error_inline_prepaid_card_not_supported),
                ((TextView) row(main, 4).findViewById(R.id.payment_instrument_inline_error_message)).getText().toString());
        assertFalse(confirm(main).isEnabled());
        // After both attempts the preferred instrument is still pi-alex-visa, so neither attempt
        // changed it.
        assertEquals("\"pi-alex-visa\"", server.get("/customers/local-customer-1/preferredPaymentInstrumentId"));
    }

    /** The main activity handed the link of a payment screen, past the password check the screen asks for first. */
    static RichardActivity openPastThePassword(AppWalk walk, String link) {
        // The deep link comes before the sign-in step because the screen's gate is what starts the
        // portal activity.
        RichardActivity main = walk.openMain();
        walk.deepLink(link);
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();
        return main;
    }

    /** The cards listed, between the header (row 0) and the footer. */
    private static List<String> cards(RichardActivity main) {
        RecyclerView list = main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        List<String> cards = new ArrayList<>();
        // Skips the header at position 0 and the footer at the last position: with 6 items, rows 1
        // to 4 are read.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            cards.add(((TextView) row(main, i).findViewById(R.id.payment_instrument_identifier_line)).getText().toString());
        }
        return cards;
    }

    private static String card(RichardActivity main, String issuer, String tail) {
        // Builds the expected text from the same resource the screen formats, so the test follows
        // any change to that format.
        return main.getString(R.string.payment_instrument_summary, issuer, tail);
    }

    private static View confirm(RichardActivity main) {
        return main.getVisibleFragment().getView().findViewById(R.id.payment_confirm);
    }
}
