package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * On resume, the account or payment problem that the stand-in's checkKey reports shows its own
 * message (the key screen shows it in place of the key instead).
 */
public class RiskMessagesJobTest extends StandInTestBase {

    @Test
    public void anExpiredCardIsReportedOnResumeAndItsActionOpensThePaymentPreference() {
        System.setProperty("standin.signin.account", "customer-expired-card");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        assertNull(shownMessage(main));
        assertEquals(main.getString(R.string.expired_card_error_message), keyMessage(main));

        walk.deepLink("richard://trips");

        assertEquals(main.getString(R.string.expired_card_error_message), shownMessage(main));
        TextView action = (TextView) AppWalk.findShown(main.getWindow().getDecorView(), R.id.snackbar_action);
        assertEquals(main.getString(R.string.expired_card_action), action.getText().toString());
        AppWalk.click(action);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("richard://settings/payments/preference", started.getDataString());
        assertEquals("ExpiredCard", started.getStringExtra("DefaultPaymentInstrumentError"));
    }

    @Test
    public void eachReasonTheServerGivesACustomerOfTheDataShowsItsOwnMessage() throws Exception {
        String[][] customers = {
                // customer of the data file, message on resume (none for a failed order), message on the key
                {"customer-payment-failure", null, "order_payment_failure_error_message"},
                {"customer-fraud-review", "fraud_confirmed_fraud_error_message", null},
                {"customer-expired-card", "expired_card_error_message", null},
                {"customer-account-on-hold", "fraud_account_on_hold_error_message", null},
                {"customer-no-card", "no_payment_configuration_found_error_message", null},
                {"customer-card-challenge", "card_challenge_error_message", null},
                {"customer-address-mismatch", "billing_address_mismatch_error_message", null},
                {"customer-confirmed-abuse", "fraud_confirmed_fraud_error_message", null},
                {"customer-linked-account-failure", "other_account_payment_failure_error_message", null},
        };
        String[] states = new String[customers.length];
        for (int i = 0; i < customers.length; i++) {
            states[i] = server.get("/customers/" + customers[i][0]);
        }
        System.setProperty("standin.signin.account", "customer-fraud-review");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        for (int i = 0; i < customers.length; i++) {
            String[] customer = customers[i];
            // The signed-in account takes on that customer's state, and the app comes back to the front.
            server.set("/customers/customer-fraud-review", states[i]);
            walk.deepLink("richard://trips");

            String expected = customer[1] == null ? null : main.getString(string(customer[1]));
            assertEquals(customer[0], expected, shownMessage(main));
            assertEquals(customer[0], main.getString(string(customer[customer[2] == null ? 1 : 2])), keyMessage(main));
        }
    }

    private static int string(String name) throws Exception {
        return R.string.class.getField(name).getInt(null);
    }

    /** The text of the in-app message on screen, or null. */
    private static String shownMessage(RichardActivity main) {
        View text = AppWalk.findShown(main.getWindow().getDecorView(), R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The message that the key screen shows in place of the key. */
    static String keyMessage(RichardActivity main) {
        return ((TextView) main.findViewById(R.id.inline_error_message)).getText().toString();
    }
}
