/*
 * Sends feedback from two entries and checks what the server stored: a receipt item's feedback
 * action, reached through TripDetailJobTest's helpers, and the e-mail button on Contact us. Each
 * test checks that the send button is disabled while the text is empty, sends, then compares the
 * server's first stored feedback after removing its receivedAt field, whose value changes from run
 * to run. The second test makes one submit fail first, to check that the button is enabled again
 * once the error dialog is dismissed and that nothing was stored.
 */
package com.amazon.ihm.richard.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.pasttrips.TripDetailFragment;
import com.amazon.ihm.richard.pasttrips.TripDetailJobTest;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;

import java.util.List;

import org.junit.Test;

/** Feedback about a receipt item, and an e-mail to customer service, sent with submitFeedbackV2. */
public class SendEmailFeedbackJobTest extends StandInTestBase {

    @Test
    public void feedbackOnAReceiptItemIsSentWithTheItemsOrderStoreAndAsin() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Opens the receipt for this store, session and purchase; item 1's feedback action then
        // opens the form.
        TripDetailJobTest.openReceipt(walk, "store-2", "session-alex-2", "purchase-alex-2");
        TripDetailJobTest.tapItemAction(main, 1, R.id.action_feedback);

        assertTrue(main.getVisibleFragment() instanceof SendEmailFeedbackFragment);
        View form = main.getVisibleFragment().getView();
        // The form names the item the feedback is about.
        assertTrue(AppWalk.visibleTexts(form).contains("Caprese Sandwich"));
        View send = form.findViewById(R.id.send_feedback_button);
        assertFalse("an empty text is refused", send.isEnabled());
        ((EditTextWithCharacterCount) form.findViewById(R.id.edit_feedback)).setText("The bread was stale");
        AppWalk.click(send);

        assertTrue(main.getVisibleFragment() instanceof TripDetailFragment);
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView()).contains(main.getString(R.string.send_feedback_success)));
        // The metadata carries the item's order, store, ASIN and title, with type
        // WHATS_ON_YOUR_MIND; the regular expression strips the receivedAt timestamp so the rest
        // can be compared exactly.
        assertEquals("{\"feedback\":\"The bread was stale\",\"type\":\"WHATS_ON_YOUR_MIND\",\"metadata\":{\"OrderId\":\"order-alex-2\","
                + "\"StoreId\":\"store-2\",\"Asin\":\"B0ST000008\",\"AsinTitle\":\"Caprese Sandwich\"}}",
                server.get("/customers/local-customer-1/feedback/0").replaceAll(",\"receivedAt\":\\d+", ""));
    }

    @Test
    public void anEmailFromContactUsShowsTheServersAddressAndIsSentAfterAFailedTry() throws Exception {
        // The customer's stored e-mail address, which the form shows with the customer's name.
        server.set("/customers/local-customer-1/email", "\"alex@shop.example\"");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(AppWalk.drawerItem(main, R.id.drawer_contact_us));
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.contact_us_email_cs_button));

        View form = main.getVisibleFragment().getView();
        List<String> texts = AppWalk.visibleTexts(form);
        assertTrue(texts.toString(), texts.contains("alex@shop.example") && texts.contains("Alex"));
        View send = form.findViewById(R.id.send_feedback_button);
        EditTextWithCharacterCount text = (EditTextWithCharacterCount) form.findViewById(R.id.edit_feedback);
        assertFalse("an empty message is refused", send.isEnabled());
        text.setText(" ");
        // A lone space enables the button, so whitespace is not trimmed before the empty check.
        assertTrue("whitespace counts as a message", send.isEnabled());

        // remaining 1: only the next submitFeedbackV2 call fails.
        server.set("/faults/submitFeedbackV2", "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 1}");
        text.setText("The gate did not open");
        AppWalk.click(send);
        // The button stays disabled while the failed request's dialog is up.
        assertFalse(send.isEnabled());
        // Dismissing the error dialog re-enables sending; the empty string at feedback/0 shows
        // nothing was stored.
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue("enabled again after the failure", send.isEnabled());
        assertEquals("", server.get("/customers/local-customer-1/feedback/0"));

        // The second try succeeds and is stored as entry 0, typed EMAIL_CS with empty metadata.
        AppWalk.click(send);
        assertEquals("{\"feedback\":\"The gate did not open\",\"type\":\"EMAIL_CS\",\"metadata\":{}}",
                server.get("/customers/local-customer-1/feedback/0").replaceAll(",\"receivedAt\":\\d+", ""));
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.email_customer_service_success)));
    }
}
