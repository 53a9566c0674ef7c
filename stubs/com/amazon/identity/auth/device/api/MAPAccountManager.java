// Stand-in for the sign-in library's MAPAccountManager (com.amazon.identity.auth.device.api, not served by any registry): one local account, signed in through a plain screen.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;

/**
 * The account manager of the sign-in stand-in. The device holds at most one account, which is
 * kept across activity restarts (see {@link LocalAccountStore}). Signing in starts
 * {@link com.amazon.identity.auth.device.AuthPortalUIActivity}, which answers the callback when it
 * opens and then closes; deregistering removes the account and broadcasts
 * com.amazon.identity.action.ACCOUNT_FOR_PACKAGE_CHANGED (with the permission
 * com.amazon.dcp.sso.permission.account.changed).
 *
 * Settings, Java system properties read at each call:
 * <ul>
 * <li>standin.signin.account: directed id of the account (default local-customer-1).</li>
 * <li>standin.signin.preexisting: "true" when the device already holds that account before any
 * sign-in (default false: no account until a sign-in).</li>
 * <li>standin.signin.error: a {@link RegistrationError} name, e.g. NETWORK_FAILURE; sign-in then
 * answers onError with com.amazon.dcp.sso.ErrorCode set to its value() (default: none).</li>
 * <li>standin.signin.firstname: the account's first-name attribute (default Alex; empty for
 * none).</li>
 * </ul>
 */
public class MAPAccountManager {
    private final LocalAccountStore store;

    public MAPAccountManager(final Context context) {
        store = LocalAccountStore.get(context);
    }

    /** The directed id of the account on the device, or null. */
    public String getAccount() {
        return store.getAccount();
    }

    public Set<String> getAccounts() {
        final String account = store.getAccount();
        return account == null ? Collections.<String>emptySet() : Collections.singleton(account);
    }

    public MAPFuture<Bundle> registerAccountWithUI(final Activity activity, final SigninOption option,
                                                   final Bundle options, final Callback callback) {
        return LocalAccountStore.startSignIn(activity, option, callback);
    }

    public MAPFuture<Bundle> authenticateAccountWithUI(final Activity activity, final SigninOption option,
                                                       final Bundle options, final Callback callback) {
        return LocalAccountStore.startSignIn(activity, option, callback);
    }

    public MAPFuture<Bundle> deregisterAccount(final String directedId, final Callback callback) {
        if (!store.removeAccount(directedId)) {
            return LocalAccountStore.answer(null,
                    LocalAccountStore.errorBundle("Account " + directedId + " is not on this device"), callback);
        }
        final Bundle result = new Bundle();
        result.putString(LocalAccountStore.KEY_ACCOUNT_ID, directedId);
        return LocalAccountStore.answer(result, null, callback);
    }

    /**
     * Why a sign-in failed; {@link #value()} is the com.amazon.dcp.sso.ErrorCode of the error
     * bundle.
     */
    public enum RegistrationError {
        REGISTER_FAILED(1),
        NETWORK_FAILURE(2),
        ACCOUNT_ALREADY_EXISTS(3),
        DEVICE_ALREADY_REGISTERED(4);

        private final int value;

        RegistrationError(final int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Options for the look of the sign-in screen.
     */
    public static final class AuthPortalActivityUIOptions {

        private AuthPortalActivityUIOptions() {
        }

        public enum ProgressBarState {
            SPINNER_LARGE
        }

        public enum ScreenPosition {
            CENTER_CENTER
        }
    }
}
