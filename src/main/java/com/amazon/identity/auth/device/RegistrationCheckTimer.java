/*
 * Decides, per namespace, whether a registration check is due by comparing the stored time of the
 * last check against a one-hour interval. That time is kept as a decimal millisecond string under
 * a fixed key in the key-value store and written by recordRegistrationCheckTime. While the SSO
 * platform service reports available, no check is reported due and nothing is recorded.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class RegistrationCheckTimer {
    private static final long checkInterval;
    private final SsoPlatformService ssoPlatform;
    private final KeyValueStore storage;

    static {
        checkInterval = TimeUtils.fromHours(1L, TimeUnit.MILLISECONDS);
    }

    public RegistrationCheckTimer(final Context context, final KeyValueStore storage) {
        this.ssoPlatform = (SsoPlatformService)AppContext.fromContext(context).getSystemService("sso_platform");
        this.storage = storage;
    }

    public synchronized boolean needsRegistrationCheck(final String namespace) {
        if (this.ssoPlatform.isAvailable()) {
            return false;
        }
        final Long lastRegistrationCheckTime = this.getLastRegistrationCheckTime(namespace);
        if (lastRegistrationCheckTime == null) {
            return true;
        }
        // Example: a last check at 1,000 ms and a current time of 3,601,000 ms gives 3,600,000,
        // which equals the interval, so a check is due.
        if (System.currentTimeMillis() - lastRegistrationCheckTime >= RegistrationCheckTimer.checkInterval) {
            return true;
        }
        return false;
    }

    public Long getLastRegistrationCheckTime(final String namespace) {
        final String value = this.storage.get(namespace, "3PLastRegistrationCheckTimeKey");
        if (value == null) {
            return null;
        }
        return NumberParser.parseLongOrNull(value);
    }

    public void recordRegistrationCheckTime(final String namespace) {
        if (!this.ssoPlatform.isAvailable()) {
            this.storage.put(namespace, "3PLastRegistrationCheckTimeKey", Long.toString(System.currentTimeMillis()));
        }
    }
}
