/*
 * Opens the payment preference list past the password screen and exercises the PaymentsFragment
 * web view from it. One test picks a card that needs a challenge, checks the challenge URL loaded,
 * and hands the success URL to the web view client; it then checks the server's stored default
 * card and challenge flag. Another opens the manage page, changes a card's expiry on the server,
 * and checks that the list shows it after going back. The third checks that the certificate check
 * on the page's request leaves the process-wide default socket factory as it was.
 */
package com.amazon.ihm.richard;

import static com.amazon.ihm.richard.AppWalk.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.payments.PaymentPreferenceFragment;
import com.amazon.ihm.richard.payments.PaymentsFragment;

import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/**
 * Managing cards and the card challenge in the payments web view (PaymentsFragment), reached from the
 * payment card screen. Under Robolectric the web view loads nothing: the URL and cookies it is given are
 * checked, and the page's link to the challenge's success page is followed as the page would.
 */
public class ManageCardsJobTest extends StandInTestBase {

    @Test
    public void aCardThatMustBeConfirmedIsChallengedAndBecomesTheDefaultOnTheSuccessPage() throws Exception {
        // Selects which server account the sign-in holds, and with it the card list and preferred
        // card the screens show.
        System.setProperty("standin.signin.account", "customer-card-challenge");
        // The preferred card starts as pi-morgan-jcb, so the later check for pi-morgan-amex proves
        // the challenge success changed it. Stored values are JSON strings, hence the escaped
        // quotes.
        server.set("/customers/customer-card-challenge/preferredPaymentInstrumentId", "\"pi-morgan-jcb\"");
        AppWalk walk = new AppWalk();
        RichardActivity main = PaymentPreferenceJobTest.openPastThePassword(walk,
                PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);

        // Row 2 is the card that must be confirmed; confirming it opens the challenge page rather
        // than saving the choice.
        AppWalk.click(row(main, 2));
        AppWalk.click(main.getVisibleFragment().getView().findViewById(R.id.payment_confirm));

        assertTrue(main.getVisibleFragment() instanceof PaymentsFragment);
        WebView page = main.getVisibleFragment().getView().findViewById(R.id.webview);
        Uri challenge = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertOnTheServer(challenge, "/payments/Challenge/pi-morgan-amex");
        // Only the path is swapped, so scheme, host and query stay those of the challenge page. A
        // true result means the app handles the success URL itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                challenge.buildUpon().path("/ChallengeSuccess/pi-morgan-amex").build().toString()));
        AppWalk.settle();

        assertEquals("\"pi-morgan-amex\"", server.get("/customers/customer-card-challenge/preferredPaymentInstrumentId"));
        // Instrument index 0 of this account is the challenged card; success must clear its flag
        // on the server.
        assertEquals("false", server.get("/customers/customer-card-challenge/paymentInstruments/0/challengeRequired"));
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.payment_instrument_updated_message)));
    }

    @Test
    public void theManagePageOpensFromTheCardListWhichIsReloadedOnReturn() throws Exception {
        RichardActivity main = PaymentPreferenceJobTest.openPastThePassword(new AppWalk(),
                PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);

        // Row 5 holds the manage-cards link, so the test reaches the manage page by the same path
        // a user takes.
        AppWalk.click(row(main, 5).findViewById(R.id.payment_preference_manage_payment_cards));
        WebView page = main.getVisibleFragment().getView().findViewById(R.id.webview);
        assertOnTheServer(Uri.parse(shadowOf(page).getLastLoadedUrl()), "/payments/Manage");
        // The expiry is changed while the web page is shown, so it can only appear if the list is
        // fetched again on return. Instrument index 2 is shown in row 3, and "2032-01" is
        // displayed as "01/2032".
        server.set("/customers/local-customer-1/paymentInstruments/2/expires", "\"2032-01\"");
        main.onBackPressed();
        AppWalk.settle();

        assertTrue(main.getVisibleFragment() instanceof PaymentPreferenceFragment);
        assertEquals("01/2032", ((TextView) row(main, 3).findViewById(R.id.payment_instrument_expirationDate))
                .getText().toString());
    }

    @Test
    public void checkingThePagesCertificateLeavesTheTrustOfOtherConnectionsAsItWas() throws Exception {
        RichardActivity main = PaymentPreferenceJobTest.openPastThePassword(new AppWalk(),
                PaymentPreferenceFragment.INTENT_DATA_PAYMENT_PREFERENCE);
        AppWalk.click(row(main, 5).findViewById(R.id.payment_preference_manage_payment_cards));
        WebView page = main.getVisibleFragment().getView().findViewById(R.id.webview);
        // Captured before the check so the later assertSame can prove the process-wide default was
        // not replaced.
        SSLSocketFactory processDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

        // The web view asks before it loads the page, which the check finds trusted.
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                request(Uri.parse(shadowOf(page).getLastLoadedUrl()))));
        // The check is on the same instance, not an equal one, so any replacement of the default
        // factory during the check fails here.
        assertSame(processDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    /** A GET of the main frame, as the web view makes it. */
    private static WebResourceRequest request(final Uri url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The page is on the app_endpoint base (the stand-in server) and carries the device id cookie. */
    private static void assertOnTheServer(Uri page, String path) {
        assertEquals("https", page.getScheme());
        assertEquals("127.0.0.1", page.getHost());
        assertEquals(path, page.getPath());
        // getCookie returns every cookie set for the URL joined into one string, so an extra
        // cookie would also fail this equality.
        String deviceId = RichardApplication.fromContext(org.robolectric.RuntimeEnvironment.getApplication()).getDeviceId_2();
        assertEquals("amzn-device-id=" + deviceId, CookieManager.getInstance().getCookie(page.toString()));
    }
}
