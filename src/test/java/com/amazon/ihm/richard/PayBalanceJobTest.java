/*
 * Drives the app against the per-test server as the customer whose default card fails, and checks
 * each outcome both on screen and in the server's stored data, which server.get returns as JSON
 * text. The first test starts at the key screen's inline error and passes the password gate to
 * reach the list of failed orders. It then pays them with another card and keeps that card as the
 * default. The second test goes straight to the failed-orders screen through openPayBalance, picks
 * a card the server declines, and checks that both orders stay unpaid. Both tests rely on
 * StandInTestBase for a fresh server and cleared sign-in properties before each test.
 */
package com.amazon.ihm.richard;

import static com.amazon.ihm.richard.AppWalk.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.payments.PayBalanceFragmentV2;
import com.amazon.ihm.richard.payments.UpdatePaymentPreferenceFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Paying the orders whose payment failed (PayBalanceFragmentV2), from the key's Pay now, and then keeping the card that paid
 * as the default (UpdatePaymentPreferenceFragment), against the stand-in server's customer whose
 * default card declines.
 */
public class PayBalanceJobTest extends StandInTestBase {
    /**
     * Path prefix of this customer's data on the server; the two failed orders sit under trips/0
     * and trips/1.
     */
    private static final String CUSTOMER = "/customers/customer-payment-failure";

    @Test
    public void payingTheFailedOrdersFromTheKeySettlesThemAndKeepingTheCardMakesItTheDefault() throws Exception {
        // Set before openMain so the sign-in made at launch takes this account; StandInTestBase
        // clears the property before every test.
        System.setProperty("standin.signin.account", "customer-payment-failure");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Before anything is tapped, the key screen shows the failed-payment message in place of
        // the key.
        assertEquals(main.getString(R.string.order_payment_failure_error_message), RiskMessagesJobTest.keyMessage(main));
        AppWalk.click(main.findViewById(R.id.inline_error_action));
        // Tapping the action starts an activity; awaitStarted hands back its intent, and deepLink
        // gives that intent to the main activity, which opens the failed-orders screen.
        walk.deepLink(AppWalk.awaitStarted());
        // The screen asks for the password first: the sign-in portal opens and the walk returns
        // from it.
        walk.openStarted(AuthPortalUIActivity.class);
        walk.returnToPrevious();

        // Row 0 is the list header: the summary with the total, then per order its start, item
        // count, card tail and amount; $17.61 + $7.71 = $25.32, the total in the summary.
        List<String> header = AppWalk.visibleTexts(row(main, 0));
        assertEquals(Arrays.asList(main.getString(R.string.payment_failure_summary, "$25.32"),
                startOf(0), "3 items", "*1111", "$17.61", startOf(1), "1 item", "*1111", "$7.71"), header);
        // Row 2 is the card that pays; row 1, used in the other test, is one the server declines.
        AppWalk.click(row(main, 2));
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.payment_confirm));

        // Both orders, trips 0 and 1, end finalized and charged to the chosen card; the quotes
        // come from the JSON text the server returns.
        for (int i = 0; i < 2; i++) {
            assertEquals("\"FINALIZED\"", server.get(CUSTOMER + "/trips/" + i + "/state"));
            assertEquals("\"pi-jordan-discover\"", server.get(CUSTOMER + "/trips/" + i + "/paymentInstrumentId"));
        }
        // After a successful payment the app offers to keep the card that paid as the default,
        // naming it in the message.
        assertTrue(main.getVisibleFragment() instanceof UpdatePaymentPreferenceFragment);
        View keep = main.getVisibleFragment().getView().findViewById(R.id.select_current_instrument_button);
        assertTrue(AppWalk.visibleTexts(main.getVisibleFragment().getView())
                .contains(main.getString(R.string.payment_instrument_update_default_message, "Discover *6011")));
        AppWalk.click(keep);

        // Keeping it stores the card as preferred on the server and returns to the key screen with
        // the success message.
        assertEquals("\"pi-jordan-discover\"", server.get(CUSTOMER + "/preferredPaymentInstrumentId"));
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.payment_instrument_success_message)));
        // Back on the key, the paid orders no longer keep the key from showing.
        AppWalk.settle();
        assertEquals(View.GONE, main.findViewById(R.id.inline_error_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.market_key).getVisibility());
    }

    @Test
    public void aCardThatDeclinesLeavesTheOrdersUnpaid() throws Exception {
        // The deep link opens the failed-orders screen directly, without passing the key screen.
        RichardActivity main = openPayBalance(new AppWalk());

        AppWalk.click(row(main, 1));
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.payment_confirm));

        // After the decline, neither order has changed state, the screen stays on the failed
        // orders, and the failure message is shown.
        assertEquals("\"FAILED_PAYMENT\"", server.get(CUSTOMER + "/trips/0/state"));
        assertEquals("\"FAILED_PAYMENT\"", server.get(CUSTOMER + "/trips/1/state"));
        assertTrue(main.getVisibleFragment() instanceof PayBalanceFragmentV2);
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.payment_instrument_failure_message)));
    }

    /** Signed in as the customer, richard://settings/payments/failures, past the password gate. */
    private static RichardActivity openPayBalance(AppWalk walk) {
        // Set before openPastThePassword, since that opens the main activity, which signs in.
        System.setProperty("standin.signin.account", "customer-payment-failure");
        return PaymentPreferenceJobTest.openPastThePassword(walk, PayBalanceFragmentV2.INTENT_DATA_PAYMENT_FAILURES);
    }

    /** The day and date the screen gives the start of a trip of the customer. */
    private static String startOf(int trip) {
        // The trip start is read from the server as a long and formatted with the same
        // TripFormatUtils calls the screen uses, so the expected text follows the device's zone
        // and locale.
        long start = Long.parseLong(server.get(CUSTOMER + "/trips/" + trip + "/startTime"));
        return TripFormatUtils.getLocalDayString(start) + " " + TripFormatUtils.getLocalDateString(start);
    }
}
