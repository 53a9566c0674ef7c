// Stand-in for the sign-in library's MultipleAccountManager (com.amazon.identity.auth.device.api, not served by any registry): which account an app package is mapped to.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Keeps mappings of an account to, e.g., an app package. With one account on the device a mapping
 * changes no answer of {@link MAPAccountManager#getAccount()}; it is kept, and removed with the
 * account.
 */
public class MultipleAccountManager {
    private final LocalAccountStore store;

    public MultipleAccountManager(final Context context) {
        store = LocalAccountStore.get(context);
    }

    public boolean doesAccountHaveMapping(final String directedId, final AccountMappingType mapping) {
        return directedId != null && directedId.equals(store.getMapping(mapping.key()));
    }

    /** @return false when the account is not on the device */
    public boolean setAccountMappings(final String directedId, final AccountMappingType mapping) {
        if (!store.isAccountOnDevice(directedId)) {
            return false;
        }
        store.setMapping(mapping.key(), directedId);
        return true;
    }

    /** @return false when the account had no such mapping */
    public boolean removeAccountMappings(final String directedId, final AccountMappingType mapping) {
        if (!doesAccountHaveMapping(directedId, mapping)) {
            return false;
        }
        store.removeMapping(mapping.key());
        return true;
    }

    /**
     * Something an account can be mapped to.
     */
    public abstract static class AccountMappingType {
        private final String type;
        private final String value;

        AccountMappingType(final String type, final String value) {
            this.type = type;
            this.value = value;
        }

        String key() {
            return type + ":" + value;
        }
    }

    /**
     * An app package.
     */
    public static class PackageMappingType extends AccountMappingType {

        public PackageMappingType(final String packageName) {
            super("package", packageName);
        }
    }
}
