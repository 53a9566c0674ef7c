package com.amazon.identity.auth.device;

import android.os.Handler;

/**
 * Queues work on a handler's thread; work for a handler whose looper has quit is dropped and
 * logged.
 */
final class MainThreadPoster {
    private static final String TAG = "MainThreadPoster";

    private MainThreadPoster() {
    }

    static void post(final Handler handler, final Runnable runnable) {
        if (!handler.post(runnable)) {
            Logger2.warn(TAG, "Dropped %s: the looper of %s has quit", runnable, handler);
        }
    }
}
