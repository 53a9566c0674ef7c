package com.amazon.ihm.richard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple BroadcastReceiver responsible for launching the {@link BackgroundRefreshService}
 *
 * This Broadcast Receiver is triggered by the alarm set up by BackgroundRefreshService and passes
 * the Intent to the BackgroundRefreshService for processing.
 */
public class BackgroundRefreshReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundRefreshReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the work is queued on the service instead of being
        // done here.
        LOGGER.debug("onReceive");
        BackgroundRefreshService.enqueueWork(context, intent);

        // Generic success result code.
        setResultCode(Activity.RESULT_OK);
    }
}
