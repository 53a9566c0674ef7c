// Stand-in internals of the sign-in library (com.amazon.identity.auth.device.api, not served by any registry): the one local account of the stand-in, kept in a SharedPreferences file.
package com.amazon.identity.auth.device.api;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.identity.auth.device.AuthPortalUIActivity;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device state behind the sign-in stand-in: at most one account, its session and the account
 * mappings, kept in the SharedPreferences file "sign_in_stand_in" so they survive activity
 * restarts. The settings are the system properties described on {@link MAPAccountManager}; they
 * are read at each call.
 *
 * A sign-in with UI is held here until {@link AuthPortalUIActivity}, started for it, calls
 * {@link #completeSignIn(Activity)}.
 */
public final class LocalAccountStore {
    private static final String TAG = "SignInStandIn";

    static final String KEY_ACCOUNT_ID = "com.amazon.dcp.sso.property.account.acctId";
    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    static final String KEY_VALUE = "value_key";
    static final String KEY_ALL_COOKIES = "com.amazon.identity.auth.device.api.cookiekeys.all";
    static final String ATTRIBUTE_FIRST_NAME = "com.amazon.dcp.sso.property.firstname";
    static final String ACTION_ACCOUNT_CHANGED = "com.amazon.identity.action.ACCOUNT_FOR_PACKAGE_CHANGED";
    static final String PERMISSION_ACCOUNT_CHANGED = "com.amazon.dcp.sso.permission.account.changed";

    private static final String EXTRA_REQUEST_ID = "com.amazon.identity.auth.device.api.SIGN_IN_REQUEST";
    private static final String PREFERENCES = "sign_in_stand_in";
    private static final String PREF_ACCOUNT = "account";
    private static final String PREF_SESSION_ID = "session_id";
    /** Set once the account state has been written, so a pre-existing account is seeded only once. */
    private static final String PREF_SETTLED = "settled";
    private static final String PREF_SERIAL = "device_serial_number";
    private static final String PREF_MAPPING = "mapping.";

    private static final Object LOCK = new Object();
    private static final Map<String, PendingSignIn> PENDING = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final SharedPreferences preferences;

    private LocalAccountStore(final Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static LocalAccountStore get(final Context context) {
        return new LocalAccountStore(context.getApplicationContext());
    }

    // Settings, read at each call.

    private static String configuredAccount() {
        final String account = System.getProperty("standin.signin.account");
        return account == null || account.trim().isEmpty() ? "local-customer-1" : account.trim();
    }

    private static boolean accountPreexists() {
        return Boolean.parseBoolean(System.getProperty("standin.signin.preexisting", "false").trim());
    }

    /** Null when sign-in is to succeed. */
    private static MAPAccountManager.RegistrationError configuredError() {
        final String error = System.getProperty("standin.signin.error");
        if (error == null || error.trim().isEmpty()) {
            return null;
        }
        return MAPAccountManager.RegistrationError.valueOf(error.trim().toUpperCase(Locale.US));
    }

    /** An empty setting leaves the account without a first name. */
    private static String configuredFirstName() {
        final String firstName = System.getProperty("standin.signin.firstname", "Alex").trim();
        return firstName.isEmpty() ? null : firstName;
    }

    // The account.

    /** The directed id of the account on the device, or null. */
    String getAccount() {
        synchronized (LOCK) {
            if (!preferences.getBoolean(PREF_SETTLED, false) && accountPreexists()) {
                Log.i(TAG, "Device already holds account " + configuredAccount());
                storeAccount(configuredAccount());
            }
            return preferences.getString(PREF_ACCOUNT, null);
        }
    }

    boolean isAccountOnDevice(final String directedId) {
        return directedId != null && directedId.equals(getAccount());
    }

    /** Signs in: the account on the device, or else the configured one, which is added. */
    private String signIn() {
        synchronized (LOCK) {
            final String account = getAccount();
            if (account != null) {
                return account;
            }
            storeAccount(configuredAccount());
            Log.i(TAG, "Registered account " + configuredAccount());
            return configuredAccount();
        }
    }

    private void storeAccount(final String directedId) {
        preferences.edit()
                .putString(PREF_ACCOUNT, directedId)
                .putString(PREF_SESSION_ID, newSessionId())
                .putBoolean(PREF_SETTLED, true)
                .commit();
    }

    /**
     * Removes the account, its session and its mappings, and broadcasts the account change.
     *
     * @return false when the account is not on the device
     */
    boolean removeAccount(final String directedId) {
        synchronized (LOCK) {
            if (!isAccountOnDevice(directedId)) {
                return false;
            }
            final SharedPreferences.Editor editor = preferences.edit()
                    .remove(PREF_ACCOUNT)
                    .remove(PREF_SESSION_ID)
                    .putBoolean(PREF_SETTLED, true);
            for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (entry.getKey().startsWith(PREF_MAPPING) && directedId.equals(entry.getValue())) {
                    editor.remove(entry.getKey());
                }
            }
            editor.commit();
        }
        Log.i(TAG, "Deregistered account " + directedId);
        context.sendBroadcast(new Intent(ACTION_ACCOUNT_CHANGED).setPackage(context.getPackageName()),
                PERMISSION_ACCOUNT_CHANGED);
        return true;
    }

    // What comes from the account.

    String getToken(final String directedId) {
        return "token-" + directedId;
    }

    /** A session-id cookie for the domain. */
    String[] getCookies(final String directedId, final String domain) {
        return new String[] {
                "session-id=" + preferences.getString(PREF_SESSION_ID, null) + "; Domain=" + domain + "; Path=/"
        };
    }

    /** Only the first name is held; null for any other attribute. */
    String getAttribute(final String directedId, final String attribute) {
        return ATTRIBUTE_FIRST_NAME.equals(attribute) ? configuredFirstName() : null;
    }

    // Account mappings.

    String getMapping(final String mappingKey) {
        return preferences.getString(PREF_MAPPING + mappingKey, null);
    }

    void setMapping(final String mappingKey, final String directedId) {
        preferences.edit().putString(PREF_MAPPING + mappingKey, directedId).commit();
    }

    void removeMapping(final String mappingKey) {
        preferences.edit().remove(PREF_MAPPING + mappingKey).commit();
    }

    // The device.

    /** Made once per device data, then kept. */
    String getDeviceSerialNumber() {
        synchronized (LOCK) {
            String serial = preferences.getString(PREF_SERIAL, null);
            if (serial == null) {
                serial = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
                preferences.edit().putString(PREF_SERIAL, serial).commit();
            }
            return serial;
        }
    }

    private static String newSessionId() {
        return String.format(Locale.US, "%03d-%07d-%07d",
                RANDOM.nextInt(1000), RANDOM.nextInt(10000000), RANDOM.nextInt(10000000));
    }

    // Answers.

    static Bundle errorBundle(final String message) {
        final Bundle error = new Bundle();
        error.putString(KEY_ERROR_MESSAGE, message);
        return error;
    }

    /** Answers a call that needs no screen, before it returns. Exactly one of the bundles is given. */
    static MAPFuture<Bundle> answer(final Bundle result, final Bundle error, final Callback callback) {
        final MAPFuture<Bundle> future = new MAPFuture<>();
        if (error == null) {
            future.setResult(result);
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            future.setError(error);
            if (callback != null) {
                callback.onError(error);
            }
        }
        return future;
    }

    // Sign-in with UI.

    /** Holds the request and starts the sign-in screen for it on the main thread. */
    static MAPFuture<Bundle> startSignIn(final Activity activity, final SigninOption option, final Callback callback) {
        final MAPFuture<Bundle> future = new MAPFuture<>();
        final String requestId = UUID.randomUUID().toString();
        PENDING.put(requestId, new PendingSignIn(option, callback, future));
        final Intent intent = new Intent(activity, AuthPortalUIActivity.class).putExtra(EXTRA_REQUEST_ID, requestId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
        return future;
    }

    /**
     * Answers the sign-in request the given screen was started for: the account is registered (or
     * confirmed) and the callback gets its directed id, or, when standin.signin.error is set, the
     * callback gets that error. ACCOUNT_ALREADY_EXISTS and DEVICE_ALREADY_REGISTERED still leave the
     * account on the device and name it in the error bundle.
     *
     * @return false when the screen was started for no pending request
     */
    public static boolean completeSignIn(final Activity screen) {
        final String requestId = screen.getIntent().getStringExtra(EXTRA_REQUEST_ID);
        final PendingSignIn request = requestId == null ? null : PENDING.remove(requestId);
        if (request == null) {
            Log.w(TAG, "No pending sign-in for " + screen.getIntent());
            return false;
        }
        final MAPAccountManager.RegistrationError error = configuredError();
        final Bundle bundle = new Bundle();
        if (error == null
                || error == MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS
                || error == MAPAccountManager.RegistrationError.DEVICE_ALREADY_REGISTERED) {
            bundle.putString(KEY_ACCOUNT_ID, get(screen).signIn());
        }
        if (error == null) {
            Log.i(TAG, request.option + " succeeded for " + bundle.getString(KEY_ACCOUNT_ID));
            request.future.setResult(bundle);
            if (request.callback != null) {
                request.callback.onSuccess(bundle);
            }
        } else {
            Log.i(TAG, request.option + " answers " + error + " (standin.signin.error)");
            bundle.putInt(KEY_ERROR_CODE, error.value());
            bundle.putString(KEY_ERROR_MESSAGE, "Sign-in failed: " + error);
            bundle.putInt(AccountManager.KEY_ERROR_CODE,
                    error == MAPAccountManager.RegistrationError.NETWORK_FAILURE
                            ? AccountManager.ERROR_CODE_NETWORK_ERROR
                            : AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
            request.future.setError(bundle);
            if (request.callback != null) {
                request.callback.onError(bundle);
            }
        }
        return true;
    }

    private static final class PendingSignIn {
        private final SigninOption option;
        private final Callback callback;
        private final MAPFuture<Bundle> future;

        private PendingSignIn(final SigninOption option, final Callback callback, final MAPFuture<Bundle> future) {
            this.option = option;
            this.callback = callback;
            this.future = future;
        }
    }
}
