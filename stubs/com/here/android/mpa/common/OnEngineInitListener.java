// Stand-in for the HERE SDK's OnEngineInitListener (com.here.android.mpa.common, not served by any registry): told when the map engine is ready.
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    void onEngineInitializationCompleted(Error error);

    /**
     * The outcome of starting the engine. The stand-in's engine needs nothing to start, so it
     * always reports {@link #NONE}.
     */
    enum Error {
        NONE;

        public Throwable getThrowable() {
            return null;
        }
    }
}
