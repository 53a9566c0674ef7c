/*
 * Hands each received broadcast intent, with its context, unchanged to
 * VersionCheckService.enqueueWork, then sets the broadcast result code to RESULT_OK. No other work
 * happens in the receiver itself.
 */
package com.amazon.ihm.richard.versionmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionCheckReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionCheckReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LOGGER.debug("onReceive");
        VersionCheckService.enqueueWork(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
