/*
 * Drives a requested callback from customer service through the app's own screens and checks both
 * the UI and what the server recorded. Each test opens the main activity, deep-links to Contact us
 * and taps the call button; callMe then fills the number field, taps the setup button and settles,
 * so server calls and fragment changes have finished before anything is asserted. Assertions read
 * the visible fragment's views and the server's state by JSON path, such as the calls list under
 * the customer. The second test first sets poll counts on the server, so the status screen moves
 * through its stages over successive polls.
 */
package com.amazon.ihm.richard.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import org.junit.Test;

/** A call from customer service, set up from Contact us, followed and cancelled against the stand-in. */
public class CallCustomerServiceJobTest extends StandInTestBase {

    @Test
    public void aCallIsRequestedForTenDigitsOnlyFollowedAndCancelled() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings/contactus");
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.contact_us_call_cs_button));
        assertTrue(main.getVisibleFragment() instanceof SetupCallFragment);

        // Nine digits: the setup page stays, the ten-digit warning shows, and the server's calls
        // list is still empty, so the number is refused before any request is made.
        callMe(main, "206555012");
        assertTrue(main.getVisibleFragment() instanceof SetupCallFragment);
        assertShown(main, R.id.call_cs_page_call_prompt_warning, main.getString(R.string.call_cs_setup_call_prompt_error_10_digit_required));
        assertEquals("", server.get("/customers/local-customer-1/calls"));

        // Ten digits pass: the call is stored as calls/0 and the status fragment replaces the
        // setup page. The number is kept as a JSON string, hence the quotes in the expected value.
        callMe(main, "2065550123");
        assertTrue(main.getVisibleFragment() instanceof CallStatusFragment);
        assertShown(main, R.id.cs_call_status_header, main.getString(R.string.cs_call_status_header_connecting));
        assertEquals("\"2065550123\"", server.get("/customers/local-customer-1/calls/0/customerPhoneNumber"));

        // On the status screen the action button cancels the call: the server marks calls/0
        // cancelled, and the header switches to call ended with a dismiss button shown.
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.cs_call_status_action_button));
        assertShown(main, R.id.cs_call_status_header, main.getString(R.string.cs_call_status_header_call_ended));
        assertTrue(main.getVisibleFragment().getView().findViewById(R.id.cs_call_status_dismiss_page_button).isShown());
        assertEquals("true", server.get("/customers/local-customer-1/calls/0/cancelled"));
    }

    @Test
    public void aNumberTheServerRejectsIsMarkedAndTheStatusFollowsTheCallToItsEnd() throws Exception {
        // Zero pending polls and one connected poll, so the first status reads connected and a
        // later poll finds the call ended.
        server.set("/customerService/pendingPolls", "0");
        server.set("/customerService/connectedPolls", "1");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        walk.deepLink("richard://settings/contactus");
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.contact_us_call_cs_button));

        // Dashes and eight digits give the invalid-number message rather than the ten-digit one.
        callMe(main, "206-555-01");
        assertShown(main, R.id.call_cs_page_call_prompt_warning, main.getString(R.string.call_cs_setup_call_prompt_error_invalid_number));

        callMe(main, "2065550123");
        assertShown(main, R.id.cs_call_status_header, main.getString(R.string.cs_call_status_header_call_connected));
        // The next poll, 3 s later, finds the call over.
        String ended = main.getString(R.string.cs_call_status_header_call_ended);
        // Settles repeatedly until the header reads call ended, with 20 as the limit on rounds,
        // since the end only arrives with a later poll.
        AppWalk.settleUntil(() -> ended.equals(text(main, R.id.cs_call_status_header)), 20);
        assertShown(main, R.id.cs_call_status_header, ended);
    }

    /**
     * Sets the text directly rather than typing key by key; the click and settle then let the
     * request and any page change finish.
     */
    private static void callMe(RichardActivity main, String phoneNumber) {
        View page = main.getVisibleFragment().getView();
        ((EditText) page.findViewById(R.id.call_cs_setup_call_number)).setText(phoneNumber);
        AppWalk.click(page.findViewById(R.id.call_cs_setup_call_button));
        AppWalk.settle();
    }

    private static String text(RichardActivity main, int id) {
        return ((TextView) main.getVisibleFragment().getView().findViewById(id)).getText().toString();
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so this checks visibility as well
     * as the text.
     */
    private static void assertShown(RichardActivity main, int id, String expected) {
        assertEquals(expected, text(main, id));
        assertTrue(main.getVisibleFragment().getView().findViewById(id).isShown());
    }
}
