/*
 * Queues work for the background refresh service and reports completion at once, without waiting
 * for that work to run.
 */
package com.amazon.ihm.richard.splash;

import android.content.Context;
import android.content.Intent;

import com.amazon.ihm.richard.BackgroundRefreshService;

/**
 * Starts the background refresh service.
 */
public class BackgroundRefreshServiceInitializer implements Initializer {
    private final Context context;

    public BackgroundRefreshServiceInitializer(Context context) {
        this.context = context;
    }

    @Override
    public void initialize(InitializerCallback callback) {
        BackgroundRefreshService.enqueueWork(context,
                new Intent(context, BackgroundRefreshService.class));
        callback.onComplete();
    }

    @Override
    public boolean isOneTime() {
        return true;
    }
}
