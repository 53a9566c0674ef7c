package com.amazon.ihm.richard.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

public class HandlerThreadFactory {

    /**
     * Creates a HandlerThread with the provided name.
     *
     * @param threadName the name to give to the thread
     * @return a handler for the HandlerThread that was created
     */
    public Handler createHandlerThread(@NonNull String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        // start must come before getLooper, which returns null for a thread that is not started
        // and otherwise waits until the looper exists.
        Handler threadHandler = new Handler(thread.getLooper());
        return threadHandler;
    }
}
