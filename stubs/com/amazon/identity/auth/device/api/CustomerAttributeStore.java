// Stand-in for the sign-in library's CustomerAttributeStore (com.amazon.identity.auth.device.api, not served by any registry): attributes of the account on the device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;

/**
 * Answers attributes of the account on the device under "value_key": the first name
 * (com.amazon.dcp.sso.property.firstname, from standin.signin.firstname); any other attribute is
 * absent from the bundle. A call for an account that is not on the device is answered with an
 * error. Every call is answered before it returns.
 */
public class CustomerAttributeStore {
    private final LocalAccountStore store;

    private CustomerAttributeStore(final Context context) {
        store = LocalAccountStore.get(context);
    }

    public static CustomerAttributeStore getInstance(final Context context) {
        return new CustomerAttributeStore(context);
    }

    /** The attributes are held on the device, so a refresh reads the same values. */
    public MAPFuture<Bundle> getAttribute(final String directedId, final String attribute, final Callback callback,
                                          final EnumSet<GetAttributeOptions> options) {
        if (!store.isAccountOnDevice(directedId)) {
            return LocalAccountStore.answer(null,
                    LocalAccountStore.errorBundle("Account " + directedId + " is not on this device"), callback);
        }
        final Bundle result = new Bundle();
        final String value = store.getAttribute(directedId, attribute);
        if (value != null) {
            result.putString(LocalAccountStore.KEY_VALUE, value);
        }
        return LocalAccountStore.answer(result, null, callback);
    }

    public enum GetAttributeOptions {
        ForceRefresh
    }
}
