/*
 * On a boot-completed broadcast, queues background refresh work and version check work unless the
 * stored background task cadence is DISABLED. A null intent or any other action is only logged.
 */
package com.amazon.ihm.richard.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.ihm.richard.BackgroundRefreshService;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.versionmanager.VersionCheckService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast receiver to schedule background refresh on device boot
 */

public class DeviceBootedReceiver extends BroadcastReceiver {
  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceBootedReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      LOGGER.debug("Null intent - ignoring.");
    } else if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      LOGGER.error("Received unexpected intent");
    } else {
      TaskCadence taskCadence =
          RichardApplication.fromContext(context).getKeyManager().getBackgroundTaskCadence();
      // Both jobs share this one cadence check, so a DISABLED cadence suppresses version checks as
      // well as refreshes. The boot intent itself is handed on as the work intent.
      if (taskCadence != TaskCadence.DISABLED) {
        BackgroundRefreshService.enqueueWork(context, intent);
        VersionCheckService.enqueueWork(context, intent);
      }
    }
  }
}
