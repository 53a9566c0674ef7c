package com.amazon.ihm.richard.notification;

import static com.amazon.ihm.richard.AppWalk.metricLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.marketing.MarketingNavMessageHandler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Push notifications: Firebase hands FirebaseService a new token or a message as the platform
 * does; the token is registered with the server, and each message is reported RECEIVED and becomes
 * the system or in-app notification its preparer or handler builds.
 */
public class PushNotificationsJobTest extends StandInTestBase {
    private static final String CUSTOMER = "/customers/local-customer-1";
    /**
     * Keeps INTENT_DATA_NAV_PRODUCT_LIST up to and including its last '/', so appending
     * "productList?..." rebuilds a link of the product-list form; for "a/b/c" the prefix would be
     * "a/b/".
     */
    private static final String MARKETING_NAV = MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST
            .substring(0, MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST.lastIndexOf('/') + 1);

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The notifications this process posts are read back here, through Robolectric's shadow, by
     * tapped and the count assertions.
     */
    private final android.app.NotificationManager system =
            (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aNewTokenIsRegisteredOnceSignedIn() {
        // create() runs the service's onCreate so it is in a started state before any callback is
        // invoked on it.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // The token is seeded into the SDK's store before onNewToken, so any read of the current
        // token during registration sees the same value.
        firebaseHoldsToken("token-first");
        service.onNewToken("token-first");
        // Before sign-in, nothing may reach the devices path; the short bound keeps the wait brief
        // because the expected outcome is that the condition never comes true.
        AppWalk.settleUntil(() -> !server.get(CUSTOMER + "/devices").isEmpty(), 5);
        assertEquals("", server.get(CUSTOMER + "/devices"));

        AppWalk.signIn();
        // The device record is keyed by the id the application reports, so the test builds the
        // same path.
        String device = "/devices/" + RichardApplication.fromContext(app).getDeviceId_2();
        // The token received while signed out is registered once sign-in happens.
        AppWalk.settleUntil(() -> server.get(CUSTOMER + device + "/deviceToken").contains("token-first"), 100);
        firebaseHoldsToken("token-second");
        // A rotated token overwrites the value at the same device path.
        service.onNewToken("token-second");

        AppWalk.settleUntil(() -> server.get(CUSTOMER + device + "/deviceToken").contains("token-second"), 100);
        assertEquals("\"token-second\"", server.get(CUSTOMER + device + "/deviceToken"));
        assertEquals("\"GCM\"", server.get(CUSTOMER + device + "/devicePlatform"));
    }

    @Test
    public void eachMessageTypeBecomesItsSystemNotificationAndIsReported() throws Exception {
        // Signed in so each RECEIVED report has a customer to be filed under.
        AppWalk.signIn();
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // Trip data carries storeId and sessionId; the notification tags asserted below are the
        // two joined by '_', e.g. "store-2" and its session id.
        JSONObject trip = new JSONObject().put("storeId", "store-2").put("sessionId", "session-alex-2")
                .put("purchaseId", "purchase-alex-2");
        JSONObject exitTrip = new JSONObject().put("storeId", "store-1").put("sessionId", "session-alex-1");
        JSONObject tripsTrip = new JSONObject().put("storeId", "store-1").put("sessionId", "session-alex-4");

        // Notifications are checked right after these calls with no settle, so each system
        // notification is posted within onMessageReceived.
        service.onMessageReceived(message("m-cilo", "cilo", "Your receipt is ready", trip));
        service.onMessageReceived(message("m-exit", "exit", "Thanks for shopping", exitTrip));
        service.onMessageReceived(message("m-pay", "payment_issue", "A payment failed",
                new JSONObject().put("storeId", "store-1").put("sessionId", "s").put("orderId", "o")));
        service.onMessageReceived(message("m-trips", "trips", "Your trips", tripsTrip));
        service.onMessageReceived(message("m-nav", "nav", "Fresh pastries",
                new JSONObject().put("URI", MARKETING_NAV + "productList?storeId=store-1&categoryId=1010&categoryTitle=Pastries")));
        service.onMessageReceived(message("m-web", "nav", "Deals", new JSONObject().put("URI", "https://www.example.com/deals")));
        service.onMessageReceived(message("m-new", "coupon", "A coupon for you",
                new JSONObject().put("targetUri", "richard://settings")));
        service.onMessageReceived(message("m-bare", "coupon", "Something new", new JSONObject()));

        // Each action posts under its own id: cilo 1, payment_issue 3, exit 4, trips 5, nav 6,
        // coupon 0.
        Intent cilo = tapped(1, "store-2_session-alex-2", "Your receipt is ready");
        assertEquals("richard://cilo", cilo.getDataString());
        assertEquals("purchase-alex-2", cilo.getStringExtra("purchaseId"));
        assertEquals("SYSTEM_NOTIFICATION", cilo.getStringExtra("notificationDeliveryMethod"));
        Intent exit = tapped(4, "store-1_session-alex-1", "Thanks for shopping");
        assertEquals("richard://exit", exit.getDataString());
        assertEquals("session-alex-1", exit.getStringExtra("sessionId"));
        // A null tag makes tapped accept any tag for this one.
        assertEquals("richard://settings/payments/failures", tapped(3, null, "A payment failed").getDataString());
        assertEquals("richard://trips", tapped(5, "store-1_session-alex-4", "Your trips").getDataString());
        // A web link opens through the generic nav data, with the original address kept in the
        // "uri" extra plus an appended refMarker query.
        Intent web = tapped(6, "nav", "Deals");
        assertEquals(MarketingNavMessageHandler.INTENT_DATA_NAV, web.getDataString());
        assertTrue(web.getStringExtra("uri"), web.getStringExtra("uri").startsWith("https://www.example.com/deals?refMarker="));
        assertEquals("richard://settings", tapped(0, null, "A coupon for you").getDataString());
        assertEquals("richard://key", tapped(0, null, "Something new").getDataString());
        // Both nav messages share the tag "nav", so the second replaced the first: check the first on its own.
        service.onMessageReceived(message("m-nav2", "nav", "Fresh pastries",
                new JSONObject().put("URI", MARKETING_NAV + "productList?storeId=store-1&categoryId=1010&categoryTitle=Pastries")));
        // The product-list link opens its own data and carries categoryId taken from the query
        // string, here 1010.
        Intent productList = tapped(6, "nav", "Fresh pastries");
        assertEquals(MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST, productList.getDataString());
        assertEquals("1010", productList.getStringExtra("categoryId"));

        // All eight ids, including m-nav whose notification was replaced, must be reported; m-nav2
        // is left out of the check.
        for (String id : new String[] {"m-cilo", "m-exit", "m-pay", "m-trips", "m-nav", "m-web", "m-new", "m-bare"}) {
            AppWalk.settleUntil(() -> server.get(CUSTOMER + "/notifications/" + id).contains("RECEIVED"), 100);
            // The id is the assertion message, naming the message that failed.
            assertEquals(id, "\"RECEIVED\"", server.get(CUSTOMER + "/notifications/" + id + "/notificationStatus"));
        }
    }

    @Test
    public void inTheForegroundExitAndPaymentIssueBecomeInAppNotifications() throws Exception {
        // An open main activity puts the app in the foreground, which switches delivery to in-app
        // banners.
        Activity activity = new AppWalk().openMain();
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();

        service.onMessageReceived(message("m-exit", "exit", "Thanks for shopping",
                new JSONObject().put("storeId", "store-1").put("sessionId", "session-alex-1")));
        AppWalk.settle();
        // The exit banner shows its resource text, not the message title.
        assertTrue(AppWalk.showsText(activity.getWindow().getDecorView(),
                app.getString(R.string.customer_exit_in_app_notification_content_text)));
        service.onMessageReceived(message("m-pay", "payment_issue", "A payment failed",
                new JSONObject().put("storeId", "store-1").put("sessionId", "s").put("orderId", "o")));
        // The second waits for the first to be cut short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppWalk.settle();

        assertTrue(AppWalk.showsText(activity.getWindow().getDecorView(),
                app.getString(R.string.order_payment_failure_error_message)));
        // Neither foreground message reached the system tray.
        assertEquals(0, system.getActiveNotifications().length);
    }

    @Test
    public void malformedDuplicateOrMutedMessagesShowNothing() throws Exception {
        AppWalk.signIn();
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        JSONObject trip = new JSONObject().put("storeId", "store-2").put("sessionId", "session-alex-2")
                .put("purchaseId", "purchase-alex-2");

        // The bundle lacks the "default" key, so there is no payload to parse; the failure is only
        // visible as the GCM error metric.
        Bundle noDefault = new Bundle();
        noDefault.putString("from", "123");
        noDefault.putString("other", "x");
        service.onMessageReceived(new RemoteMessage(noDefault));
        assertTrue(metricLogged("GCM", "GcmMessageError=1.0"));
        // Status is reported before the title is read, so a message without one is reported but not shown.
        JSONObject untitled = payload("m-untitled", "trips", null, trip);
        service.onMessageReceived(message(untitled));
        // The missing title is logged as a payload error under the trips event.
        assertTrue(metricLogged("TripsPushEvent", NotificationMetricsConstants.NOTIFICATION_PAYLOAD_ERROR + "=1.0"));
        JSONObject noId = payload("m-noid", "trips", "Your trips", trip);
        // Without an id the message shows nothing; only m-untitled is then expected on the server.
        noId.remove("id");
        service.onMessageReceived(message(noId));
        // None of the three malformed messages posted a notification.
        assertEquals(0, system.getActiveNotifications().length);
        AppWalk.settleUntil(() -> server.get(CUSTOMER + "/notifications/m-untitled").contains("RECEIVED"), 100);
        assertEquals("\"RECEIVED\"", server.get(CUSTOMER + "/notifications/m-untitled/notificationStatus"));

        service.onMessageReceived(message("m-cilo", "cilo", "Your receipt is ready", trip));
        // Duplicate case: the first receipt-ready message for a trip posts one notification.
        assertEquals(1, system.getActiveNotifications().length);
        system.cancelAll();
        // Same trip data under a new message id posts nothing even after the tray was cleared, so
        // the repeat is not detected by message id or by a notification still being shown.
        service.onMessageReceived(message("m-cilo-again", "cilo", "Your receipt is ready", trip));
        assertEquals(0, system.getActiveNotifications().length);

        // With notifications disabled for the app, a valid message still posts nothing.
        shadowOf(system).setNotificationsEnabled(false);
        service.onMessageReceived(message("m-muted", "trips", "Your trips", trip));
        assertEquals(0, system.getActiveNotifications().length);
    }

    /** The notification posted under that id (and tag, when given) with that text; returns what a tap opens. */
    private Intent tapped(int id, String tag, String text) {
        // Matches on id, on tag unless tag is null, and on the exact content text read through the
        // notification's shadow.
        for (StatusBarNotification posted : system.getActiveNotifications()) {
            if (posted.getId() == id && (tag == null || tag.equals(posted.getTag()))
                    && text.equals(shadowOf(posted.getNotification()).getContentText().toString())) {
                // The shadow of the content PendingIntent exposes the intent it was built with,
                // without firing it.
                Intent intent = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
                // Every notification, whatever its action, must open SplashActivity with the
                // NOTIFICATIONS category.
                assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
                assertTrue(intent.hasCategory("com.amazon.ihm.richard.NOTIFICATIONS"));
                return intent;
            }
        }
        // The failure names the id, tag and text sought, so a wrong id-to-action mapping is easy
        // to spot.
        throw new AssertionError("No notification " + id + "/" + tag + " saying " + text);
    }

    private static RemoteMessage message(String id, String action, String title, JSONObject data) throws Exception {
        // Convenience overload for a well-formed payload.
        return message(payload(id, action, title, data));
    }

    private static JSONObject payload(String id, String action, String title, JSONObject data) throws Exception {
        // Each payload is a first attempt stamped with the current time; a null title drops the
        // key as noted above.
        return new JSONObject().put("id", id).put("attempt", 1).put("emitTime", System.currentTimeMillis())
                .put("action", action).put("title", title).put("data", data);
    }

    /** As FCM delivers a data message: the sender, its message id, and the data keys. */
    private static RemoteMessage message(JSONObject payload) {
        Bundle bundle = new Bundle();
        // The sender must be the app's own sender id from FirebaseApp options.
        bundle.putString("from", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        // The FCM message id is "0:" followed by the payload id.
        bundle.putString("google.message_id", "0:" + payload.optString("id"));
        // The whole payload travels as one JSON string under "default", which is the key the
        // malformed test leaves out.
        bundle.putString("default", payload.toString());
        return new RemoteMessage(bundle);
    }

    /**
     * The token as the Firebase SDK holds it once Play services have handed it one, just before it
     * calls onNewToken: saved through the SDK's own token store (FirebaseInstanceId's, one per
     * process), where FirebaseInstanceId.getInstanceId() reads it. There are no Play services here.
     */
    private void firebaseHoldsToken(String token) {
        // Robolectric's ReflectionHelpers reads the static field and invokes the method by name;
        // typed ClassParameter values make it look up the method with five String parameters.
        Object store = ReflectionHelpers.getStaticField(FirebaseInstanceId.class, "zzb");
        // Arguments in order: empty string, the sender id, "*", the token, and the app version as
        // text from AndroidUtils.
        ReflectionHelpers.callInstanceMethod(store, "zza", ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, FirebaseApp.getInstance().getOptions().getGcmSenderId()),
                ClassParameter.from(String.class, "*"), ClassParameter.from(String.class, token),
                ClassParameter.from(String.class, String.valueOf(AndroidUtils.getAppVersion(app))));
    }
}
