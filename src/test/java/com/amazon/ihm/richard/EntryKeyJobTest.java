/*
 * Checks the entry key screen. Whether it is reached from the settings menu, the drawer or a deep
 * link, it must show an Aztec code. The code's bytes are decoded from the image and checked
 * against the server's token, clock offset and public key. Other tests pick a sign-in account
 * through a system property to reach the blocked and on-hold states. Some switch connectivity with
 * setNetwork to cover airplane mode and the retry once the network is back. decodeKey and
 * serverHeldKey read the outcome outside the app: one from the displayed bitmap, the other from
 * the key the server holds.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.settings.SettingsFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The entry key screen, from its three entries, against the stand-in server. */
public class EntryKeyJobTest extends StandInTestBase {

    @Test
    public void theKeyCodeCarriesTheServersTokenSignedAtServerTimeFromEachEntry() throws Exception {
        // 3,600,000 ms is one hour, which is why the signed time is compared with the local time
        // plus 3600 seconds.
        server.set("/clockOffsetMs", "3600000");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        MenuJobTest.preferStore(main, "store-1", "Pine Street Market");

        walk.deepLink("richard://settings");
        assertTrue(main.getVisibleFragment() instanceof SettingsFragment);
        // The key screen is reached three ways in turn: the settings menu item, the drawer after
        // visiting trips, and a deep link after trips. Each way must land on KeyFragment.
        shadowOf(main).clickMenuItem(R.id.key);
        AppWalk.settle();
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_your_trips));
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_market_key));
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        walk.deepLink("richard://trips");
        walk.deepLink("richard://key");
        AppWalk.settle();

        View key = main.getVisibleFragment().getView();
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        byte[] code = decodeKey((ImageView) AppWalk.findShown(key, R.id.market_key));
        // Byte layout: byte 0 is 1, bytes 1–4 are a big-endian int of seconds, and bytes 5–20 are
        // the 16-byte token. The signature starts at byte 21, since 1 + 4 + 16 = 21.
        assertEquals(1, code[0]);
        long signedAt = ByteBuffer.wrap(code, 1, 4).getInt();
        // Allows 120 s of drift. For example, a local time of 1,000,000 s expects a value near
        // 1,003,600.
        assertTrue("signed at server time", Math.abs(signedAt - (System.currentTimeMillis() / 1000 + 3600)) < 120);
        ByteBuffer token = ByteBuffer.wrap(code, 5, 16);
        assertEquals(server.get("/customers/local-customer-1/recognition/token"),
                "\"" + new UUID(token.getLong(), token.getLong()) + "\"");
        // The ECDSA signature over SHA-256 of bytes 0–20 must verify against the public key the
        // server holds.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(serverHeldKey());
        signature.update(code, 0, 21);
        assertTrue(signature.verify(Arrays.copyOfRange(code, 21, code.length)));
        // The server counts how often the key was shown, so reaching the screen must raise the
        // count to at least one.
        assertTrue(Integer.parseInt(server.get("/customers/local-customer-1/recognition/shownCount")) >= 1);
        List<String> texts = AppWalk.visibleTexts(key);
        assertTrue(texts.toString(), texts.contains("Pine Street Market ·"));
        assertTrue(texts.toString(), texts.contains("Fresh bread out of the oven every morning at 7"));
        // The greeting is formatted with the signed-in customer's first name.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.hello_message, "Alex")));
    }

    @Test
    public void aCustomerBlockedAtTheGateIsToldWhichCardWasRefused() {
        // The sign-in account is chosen through this system property before the activity opens.
        System.setProperty("standin.signin.account", "customer-blocked-at-gate");
        RichardActivity main = new AppWalk().openMain();

        View key = main.getVisibleFragment().getView();
        assertNotNull(AppWalk.findShown(key, R.id.market_key));
        // The key stays visible, and the blocked message is formatted with 1881, naming the
        // refused card.
        assertTrue(AppWalk.visibleTexts(key).contains(main.getString(R.string.entry_blocked_message, "1881")));
    }

    @Test
    public void aKeyThatFailsToLoadAfterAMessageWithoutActionOffersRetryOnceTheDialogIsCancelled() throws Exception {
        System.setProperty("standin.signin.account", "customer-account-on-hold");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        View key = main.getVisibleFragment().getView();
        assertTrue(AppWalk.visibleTexts(key).contains(main.getString(R.string.fraud_account_on_hold_error_message)));
        // The on-hold message offers no inline action button.
        assertNull(AppWalk.findShown(key, R.id.inline_error_action));

        // The fault is set after the first load, so only the check made on returning to the
        // foreground meets it.
        server.set("/faults/checkKey", "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 10}");
        walk.background();
        walk.foreground();
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));

        // The inline action and the view that shows the retry text must be the same view.
        assertEquals(key.findViewById(R.id.inline_error_action), AppWalk.withText(key, main.getString(R.string.error_dialog_retry)));
    }

    @Test
    public void inAirplaneModeTheKeyScreenSaysSoAndRetryWithTheNetworkBackShowsTheKey() {
        // The network is cut before the activity opens, so the first key request already finds no
        // connection.
        setNetwork(false);
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        View key = main.getVisibleFragment().getView();
        assertNotNull(AppWalk.findShown(key, R.id.no_network_banner));
        assertFalse(key.findViewById(R.id.bag_fab).isEnabled());
        assertNull(AppWalk.findShown(key, R.id.market_key));
        // Two dialogs can be up at once. The no-network dialog is searched for among all shown
        // dialogs, while AppWalk.shownDialog gives the key error dialog checked next.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> AppWalk.visibleTexts(
                shown.getWindow().getDecorView()).contains(main.getString(R.string.error_dialog_no_network_body))));
        Dialog dialog = AppWalk.shownDialog();
        List<String> texts = AppWalk.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.qr_code_generation_error_title)));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.qr_code_generation_error_body)));

        // The network is restored before the positive button is pressed, so the retry it triggers
        // can reach the server.
        setNetwork(true);
        AppWalk.click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        AppWalk.settle();

        assertNotNull(AppWalk.findShown(key, R.id.market_key));
        // The server's token is no longer the JSON literal null, so the retry stored a fresh one.
        assertFalse("\"null\"".equals(server.get("/customers/local-customer-1/recognition/token")));
    }

    /** The code's bytes, read back from the key image with zxing's Aztec reader. */
    private static byte[] decodeKey(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // ISO-8859-1 maps each decoded character to exactly one byte, 0–255, so binary payload
        // bytes come back unchanged. UTF-8 would alter any byte above 127.
        return new AztecReader().decode(binary).getText().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static PublicKey serverHeldKey() throws Exception {
        // The stored value is a JSON string, so its quotes are removed. The Base64 body is decoded
        // as X.509 SubjectPublicKeyInfo into an EC public key.
        String base64 = server.get("/customers/local-customer-1/recognition/publicSigningKey").replace("\"", "");
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a Wi-Fi network with subtype 0 and isAvailable true. Only the state and detailed
        // state follow the connected flag.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
