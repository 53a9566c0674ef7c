package com.amazon.ihm.android.common;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.amazon.cloud9.annotation.NonnullByDefault;

import java.util.EnumSet;

/**
 * StricterMode is a static class through which applications can specify a policy
 * to enforce constraints and enable extra checks when appropriate.
 */
@NonnullByDefault
public class StricterMode {
    /**
     * Volatile so a policy set on one thread is seen by checks on any thread. Null means every
     * check returns without penalty.
     */
    private static volatile Policy policy;

    /**
     * Apply the active policy's penalties if the method was not invoked on the main thread.
     */
    public static void expectMainThread() {
        final Policy policy = Policy.forDetector(StricterMode.Detector.NOT_MAIN_THREAD);
        if (policy == null) {
            return;
        } else if (Looper.getMainLooper() != Looper.myLooper()) {
            policy.penalize("a method which should only be invoked from the main thread was invoked from " + Thread.currentThread());
        }
    }

    /**
     * @see #unexpectedIntent(Object,Intent)
     */
    public static void unexpectedIntent(final BroadcastReceiver receiver, final Intent intent) {
        unexpectedIntent((Object)receiver, intent);
    }

    /**
     * @see #unexpectedIntent(Object,Intent)
     */
    public static void unexpectedIntent(final Activity activity, final Intent intent) {
        unexpectedIntent((Object)activity, intent);
    }

    /**
     * @see #unexpectedIntent(Object,Intent)
     */
    public static void unexpectedIntent(final Service service, final Intent intent) {
        unexpectedIntent((Object)service, intent);
    }

    /**
     * Penalize a component that received an intent it does not expect.
     */
    private static void unexpectedIntent(final Object component, final Intent intent) {
        final Policy policy = Policy.forDetector(StricterMode.Detector.UNEXPECTED_INTENT);
        if (policy == null) {
            return;
        } else {
            policy.penalize("Component " + component.getClass() + " received unexpected intent " + intent.getAction());
        }
    }

    /**
     * Sets the activated {@link Policy}.
     *
     * @param policy The new {@link Policy}.
     */
    public static void setPolicy(final Policy policy) {
        // Replaces the whole chain of defaults at once. Passing null turns off every detector.
        StricterMode.policy = policy;
    }

    private StricterMode() { }

    /**
     * Defines an updated StricterMode policy and implements convenience methods
     * to enable the detectors and penalties defined.
     */
    public static class Policy {
        private final EnumSet<StricterMode.Penalty> penalties;
        private final EnumSet<StricterMode.Detector> detectors;
        private final Policy defaultPolicy;

        private Policy(final EnumSet<StricterMode.Penalty> penalties, final EnumSet<StricterMode.Detector> detectors, final Policy defaultPolicy) {
            this.penalties = penalties;
            this.detectors = detectors;
            this.defaultPolicy = defaultPolicy;
        }

        /**
         * Apply the penalties from this {@link Policy}.
         */
        public void penalize(final String message) {
            // EnumSet iterates in declaration order, so LOG runs before DEATH and the warning is
            // written before the process dies. A policy with no penalties still matches its
            // detectors, silencing any defaults below it.
            for (final StricterMode.Penalty penalty : penalties) {
                penalty.penalize(message);
            }
        }

        /**
         * @param detector The detector to try to find.
         * @return A policy which defines the specified detector, if such a policy is currently declared; otherwise
         * null.
         */
        public static Policy forDetector(final StricterMode.Detector detector) {
            // Returns the first policy in the chain that declares the detector. Only that policy's
            // penalties apply. A policy can only default to one already built, so the chain cannot
            // loop and ends at null.
            Policy policy = StricterMode.policy;
            while (policy != null) {
                if (policy.detectors.contains(detector)) {
                    return policy;
                } else {
                    policy = policy.defaultPolicy;
                }
            }

            return null;
        }

        /**
         * Simple builder for the {@link Policy} class.
         */
        public static class Builder {
            private final EnumSet<StricterMode.Penalty> penalties = EnumSet.noneOf(StricterMode.Penalty.class);
            private final EnumSet<StricterMode.Detector> detectors = EnumSet.noneOf(StricterMode.Detector.class);
            private Policy defaultPolicy = null;

            public Builder penaltyDeath() {
                penalties.add(StricterMode.Penalty.DEATH);
                return this;
            }

            public Builder penaltyLog() {
                penalties.add(StricterMode.Penalty.LOG);
                return this;
            }

            public Builder detectNotMainThread() {
                detectors.add(StricterMode.Detector.NOT_MAIN_THREAD);
                return this;
            }

            public Builder detectUnexpectedIntent() {
                detectors.add(StricterMode.Detector.UNEXPECTED_INTENT);
                return this;
            }

            public Builder withDefault(final Policy defaultPolicy) {
                this.defaultPolicy = defaultPolicy;
                return this;
            }

            public Policy build() {
                // The sets are copied so that later builder calls do not change a built policy.
                // Copying an EnumSet works even when it is empty.
                return new Policy(
                        EnumSet.copyOf(penalties),
                        EnumSet.copyOf(detectors),
                        defaultPolicy
                );
            }
        }
    }

    private enum Detector {
        NOT_MAIN_THREAD,
        UNEXPECTED_INTENT
    }

    private enum Penalty {
        LOG {
            @Override
            public void penalize(final String message) {
                // The exception is created but never thrown, so the log carries the caller's stack
                // trace.
                Log.w("StricterMode", "StricterMode violation: " + message, new RuntimeException());
            }
        },

        DEATH {
            @Override
            public void penalize(final String message) {
                Log.e("StricterMode", "Killing process due to StricterMode violation.");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        public abstract void penalize(String message);
    }
}
