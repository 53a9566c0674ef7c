/*
 * Posts a crash event to the event bus for each uncaught exception, then hands the exception to
 * the default handler that was in place when this object was constructed.
 */
package com.amazon.ihm.richard.util;

import com.amazon.ihm.richard.Events;

import org.greenrobot.eventbus.EventBus;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private final EventBus eventBus;
  private final Thread.UncaughtExceptionHandler previousHandler;

  public CrashHandler(EventBus eventBus) {
    this.eventBus = eventBus;
    // Read at construction, so installing this object as the default handler afterwards chains to
    // the earlier handler instead of to itself.
    previousHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    eventBus.post(new Events.CrashEvent(throwable));
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }

  public Thread.UncaughtExceptionHandler getPreviousHandler() {
    return previousHandler;
  }
}
