/*
 * Checks the phone-support hours on Contact us, reached from the drawer or the deep link.
 * supportHours8To20AndServerClockAt gives the server opening hours and shifts its clock, so the
 * server itself computes the hours text and whether support is open at a chosen Los Angeles hour.
 * It runs before the page is opened, since the page takes both from the server when it opens.
 * assertHours reads the hours text and the call button's enabled state from the visible
 * ContactUsFragment.
 */
package com.amazon.ihm.richard.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

/** Contact us, from the drawer and richard://settings/contactus, with the phone support hours the server computes. */
public class ContactUsJobTest extends StandInTestBase {
    /**
     * The text the server builds from openHour 8 and closeHour 20 in its time zone.
     */
    private static final String OPEN_8_TO_20 = "Every day, 8:00 to 20:00 (America/Los_Angeles)";

    @Test
    public void eachEntryShowsTheServersPhoneSupportHoursAndAvailability() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        supportHours8To20AndServerClockAt(12);

        AppWalk.click(AppWalk.drawerItem(main, R.id.drawer_contact_us));
        assertHours(main, OPEN_8_TO_20, true);

        // Moving to another page first, so the contactus link is checked as an entry of its own
        // rather than landing on the page already shown.
        walk.deepLink("richard://key");
        walk.deepLink("richard://settings/contactus");
        assertHours(main, OPEN_8_TO_20, true);
    }

    @Test
    public void closedHoursDisableTheCallButtonAndAFailedLookupLeavesItEnabledWithoutHours() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // At 3:00, outside 8 to 20, the hours are still shown but the call button is disabled.
        supportHours8To20AndServerClockAt(3);
        walk.deepLink("richard://settings/contactus");
        assertHours(main, OPEN_8_TO_20, false);

        // One non-retryable fault on the availability call: on the next entry no hours are shown,
        // yet calling stays possible.
        server.set("/faults/getCustomerServicePhoneSupportAvailabilityV2",
                "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 1}");
        walk.deepLink("richard://key");
        walk.deepLink("richard://settings/contactus");
        assertHours(main, null, true);
    }

    private static void supportHours8To20AndServerClockAt(int hour) throws Exception {
        server.set("/customerService/openHour", "8");
        server.set("/customerService/closeHour", "20");
        // Today in Los Angeles at the given hour and minute zero; the offset is that instant minus
        // the device's time, so hour 12 puts the server clock at noon there, and the offset may be
        // negative.
        ZonedDateTime at = ZonedDateTime.now(ZoneId.of("America/Los_Angeles")).withHour(hour).withMinute(0);
        server.set("/clockOffsetMs", String.valueOf(at.toInstant().toEpochMilli() - System.currentTimeMillis()));
    }

    /** The hours shown (null: none) and whether the call button is enabled. */
    private static void assertHours(RichardActivity main, String hours, boolean callEnabled) {
        assertTrue(main.getVisibleFragment() instanceof ContactUsFragment);
        View page = main.getVisibleFragment().getView();
        TextView shown = (TextView) page.findViewById(R.id.contact_us_call_cs_hours);
        // Null means the hours view must not be visible at all.
        if (hours == null) {
            assertFalse(shown.isShown());
        } else {
            assertEquals(hours, shown.getText().toString());
            assertTrue(shown.isShown());
        }
        assertEquals(callEnabled, page.findViewById(R.id.contact_us_call_cs_button).isEnabled());
    }
}
