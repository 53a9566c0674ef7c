package com.amazon.identity.auth.device;

/**
 * Empty implementation of AuthCallback.  Useful if only one or two of
 * the callbacks are needed.
 */
public class NoOpAuthCallback implements AuthCallback {
    /**
     * Every callback does nothing, so subclasses override only the ones they need.
     */
    @Override
    public void onSuccess(final Object result) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onAuthenticationFailed() {
    }
}
