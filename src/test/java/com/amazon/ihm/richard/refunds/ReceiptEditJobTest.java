package com.amazon.ihm.richard.refunds;

import static com.amazon.ihm.richard.pasttrips.TripDetailJobTest.openReceipt;
import static com.amazon.ihm.richard.pasttrips.TripDetailJobTest.receipt;
import static com.amazon.ihm.richard.pasttrips.TripDetailJobTest.tapItemAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.cilo.CiloConfirmationFragment;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.pasttrips.TripDetailFragment;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Removing an item from a receipt under review and refunding a charged one (adjustQuantities). */
public class ReceiptEditJobTest extends StandInTestBase {

    @Test
    public void aRemovalAndARefundShowTheTotalsTheServerComputed() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        // Trip 2 is under review: one of its two orange juices goes.
        openReceipt(walk, "store-2", "session-alex-2", "purchase-alex-2");
        // Position 2 is the orange juice row; a receipt under review opens the removal form, not
        // the refund one.
        tapItemAction(main, 2, R.id.action_refund);
        assertTrue(main.getVisibleFragment() instanceof CiloConfirmationFragment);
        // This reason needs no feedback, so picking it is enough to submit.
        submit(main, R.id.refund_reason_did_not_take);
        List<List<String>> reviewed = receipt(main);
        assertEquals(Arrays.asList("Orange Juice", "$3.49"), reviewed.get(2).subList(0, 2));
        // One juice at 3.49 remains: 7.49 + 3.49 = 10.98, plus 1.13 tax is 12.11.
        assertEquals(Arrays.asList("Subtotal", "$10.98", "Tax", "$1.13", "Total", "$12.11"), reviewed.get(3).subList(0, 6));
        // The removal lowers the stored quantity from two to one.
        assertEquals("1", server.get("/customers/local-customer-1/trips/1/items/1/quantity"));

        // Trip 1 is charged: both butter croissants are refunded, for their quality.
        walk.deepLink("richard://key");
        openReceipt(walk, "store-1", "session-alex-1", "purchase-alex-1");
        tapItemAction(main, 1, R.id.action_refund);
        // A charged receipt opens the refund form instead.
        assertTrue(main.getVisibleFragment() instanceof RefundsConfirmationFragment);
        View form = main.getVisibleFragment().getView();
        // The quantity row opens a picker dialog; 2 selects both croissants.
        AppWalk.click(form.findViewById(R.id.cilo_current_quantity_to_remove));
        AlertDialog howMany = (AlertDialog) AppWalk.shownDialog();
        ((NumberPicker) howMany.findViewById(R.id.cilo_quantity_picker)).setValue(2);
        AppWalk.click(howMany.getButton(DialogInterface.BUTTON_POSITIVE));
        ((EditTextWithCharacterCount) form.findViewById(R.id.refund_feedback)).setText("Stale");
        submit(main, R.id.refund_reason_item_quality);
        List<List<String>> refunded = receipt(main);
        assertEquals(Arrays.asList("Butter Croissant", "$6.98", "2 × $3.49", "Refunded", "$5.58"), refunded.get(1).subList(0, 5));
        List<String> footer = refunded.get(4);
        // The refund total sits in the footer just after its label.
        assertEquals(footer.toString(), "-$6.16", footer.get(footer.indexOf("Refund total") + 1));
        // 19.37 before the refund less the 6.16 refund total gives 13.21.
        assertEquals(footer.toString(), "$13.21", footer.get(footer.indexOf("Total after refund") + 1));
        // The chosen reason is stored on the item's first refund record.
        assertEquals("\"REASON_ITEM_QUALITY\"", server.get("/customers/local-customer-1/trips/0/items/0/refunds/0/reasonCode"));
    }

    @Test
    public void submitWaitsForAReasonAndItsFeedbackAndARefusedEditShowsItsMessage() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        openReceipt(walk, "store-1", "session-alex-1", "purchase-alex-1");
        tapItemAction(main, 1, R.id.action_refund);
        View form = main.getVisibleFragment().getView();
        View submit = form.findViewById(R.id.refund_submit_button);
        // Disabled until a reason is picked.
        assertFalse(submit.isEnabled());
        form.findViewById(R.id.refund_reason_item_quality).performClick();
        assertFalse("item quality needs feedback", submit.isEnabled());
        ((EditTextWithCharacterCount) form.findViewById(R.id.refund_feedback)).setText("Stale");
        assertTrue(submit.isEnabled());

        // Meanwhile both croissants were refunded elsewhere: the server refuses the edit.
        server.set("/customers/local-customer-1/trips/0/items/0/refundedQuantity", "2");
        confirm(main, submit);
        assertEquals(Arrays.asList(main.getString(R.string.error_dialog_general_header),
                main.getString(R.string.error_dialog_general_body_nonretryable)), AppWalk.dialogTexts().subList(0, 2));
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // After the error, OK leaves the form and the receipt is shown again.
        assertTrue(main.getVisibleFragment() instanceof TripDetailFragment);

        // An account whose refunds are blocked is sent to customer service.
        server.set("/customers/local-customer-1/refundsBlocked", "true");
        // Position 2 is the next item; its reason needs no feedback, so submit can be confirmed at
        // once.
        tapItemAction(main, 2, R.id.action_refund);
        main.getVisibleFragment().getView().findViewById(R.id.refund_reason_did_not_take).performClick();
        confirm(main, main.getVisibleFragment().getView().findViewById(R.id.refund_submit_button));
        assertEquals(Arrays.asList(main.getString(R.string.refund_contact_customer_service),
                main.getString(R.string.refund_default_error_message)), AppWalk.dialogTexts().subList(0, 2));
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // For a blocked account the dialog leads to customer service.
        assertTrue(main.getVisibleFragment() instanceof ContactUsFragment);
    }

    /** Picks the reason, submits and confirms; the form closes on success. */
    private static void submit(RichardActivity main, int reason) {
        View form = main.getVisibleFragment().getView();
        // Reason first, because submit stays disabled until one is picked.
        form.findViewById(reason).performClick();
        confirm(main, form.findViewById(R.id.refund_submit_button));
    }

    private static void confirm(RichardActivity main, View submit) {
        // Submit opens a confirmation dialog, and its positive button sends the edit.
        AppWalk.click(submit);
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Settles so the server's reply is handled before the caller reads the screen.
        AppWalk.settle();
    }
}
