/*
 * Checks how FenceClient turns answers to checkAppVersionV2 into results and exceptions. It uses a
 * local HTTPS server that gives one fixed answer to every call and counts only the calls whose
 * target header names that operation. Each test gets a fresh server and client, and the server is
 * stopped afterwards. The count shows how many attempts the client made.
 */
package com.amazon.ihm.fence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.amazon.ihm.LocalHttpsServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Error paths of every Fence call, through FenceClient against a local HTTPS server: the error's
 * __type picks the exception, and only RetryableException is tried again, 3 attempts in all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenceClientErrorsTest {

    private LocalHttpsServer server;
    private FenceClient fenceClient;

    @Before
    public void setUp() throws Exception {
        // Starting the server also sets the app_endpoint knob to its random port. The client is
        // built after that, on a new event bus.
        server = LocalHttpsServer.start("checkAppVersionV2");
        fenceClient = LocalHttpsServer.fenceClient(RuntimeEnvironment.getApplication(), new EventBus());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSuccessfulAnswerIsParsed() {
        server.answer(200, "{\"result\":\"UP_TO_DATE\"}");

        CheckAppVersionOutput output = fenceClient.newCheckAppVersionV2Call().call(new CheckAppVersionInput("stable"));

        assertEquals("UP_TO_DATE", output.getAppVersionCheckResult());
        // One call only: a 200 answer is not retried.
        assertEquals(1, server.calls().get());
    }

    @Test
    public void errorTypeMapsToItsExceptionAndOnlyRetryableIsRetried() {
        // Each row gives the __type to send, the exception class expected and the number of
        // attempts the server should count. The last row shows that an unknown type falls back to
        // NonRetryableException.
        Object[][] cases = {
            {"com.amazon.ihmfence.coral#RetryableException", RetryableException.class, 3},
            {"com.amazon.ihmfence.coral#NonRetryableException", NonRetryableException.class, 1},
            {"com.amazon.ihmfence.coral#RiskAssessmentFailedException", RiskAssessmentFailedException.class, 1},
            {"com.amazon.ihmfence.coral#ReauthenticationRequiredException",
                    ReauthenticationRequiredException.class, 1},
            {"com.amazon.ihmfence.coral#InvalidReceiptEditException", InvalidReceiptEditException.class, 1},
            {"com.amazon.ihmfence.coral#PhoneNumberValidationException", PhoneNumberValidationException.class, 1},
            {"com.amazon.ihmfence.coral#NoValidTripException", NoValidTripException.class, 1},
            {"com.amazon.ihmfence.coral#BagsPurchaseNotSupportedException",
                    BagsPurchaseNotSupportedException.class, 1},
            {"com.amazon.ihmfence.coral#BlockedForAbuseException", BlockedForAbuseException.class, 1},
            {"com.amazon.ihmfence.coral#NoSuchException", NonRetryableException.class, 1},
        };
        for (Object[] c : cases) {
            // The counter is shared by all rows, so it is reset before each one.
            server.calls().set(0);
            server.answer(400, "{\"__type\":\"" + c[0] + "\",\"message\":\"boom\"}");
            // Each row must finish within 10 s, which also bounds the waits between the three
            // RetryableException attempts.
            long start = System.currentTimeMillis();
            try {
                fenceClient.newCheckAppVersionV2Call().call(new CheckAppVersionInput("stable"));
                fail(c[0] + " did not throw");
            } catch (RuntimeException e) {
                // Classes are compared exactly, so a subclass of the expected exception fails the
                // row.
                assertEquals(c[0].toString(), c[1], e.getClass());
            }
            assertEquals(c[0] + " attempts", c[2], server.calls().get());
            assertTrue(c[0] + " took too long", System.currentTimeMillis() - start < 10000);
        }
    }

    @Test
    public void anAnswerWithNoBodyThatIsNotOkIsANonRetryableError() {
        // An empty 204 is not taken as success. It fails after a single attempt.
        server.answer(204, "");

        try {
            fenceClient.newCheckAppVersionV2Call().call(new CheckAppVersionInput("stable"));
            fail("an empty 204 did not throw");
        } catch (RuntimeException e) {
            assertEquals(NonRetryableException.class, e.getClass());
        }
        assertEquals(1, server.calls().get());
    }
}
