// Stand-in for the HERE SDK's MapEngine (com.here.android.mpa.common, not served by any registry): the map engine; it starts at once.
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The process-wide engine. {@link #init} keeps the application context and reports
 * {@link OnEngineInitListener.Error#NONE} on the main thread, after the caller has returned.
 */
public class MapEngine {
    private static final MapEngine INSTANCE = new MapEngine();

    private volatile Context context;

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return INSTANCE;
    }

    public void init(final Context appContext, final OnEngineInitListener listener) {
        context = appContext.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
            }
        });
    }

    /** Null until {@link #init} has been called. */
    Context getContext() {
        return context;
    }
}
