/*
 * Dispatches work to a shared executor, the main thread's looper, or one lazily started worker
 * looper thread. The worker thread and its Handler are created once under lock, and later calls
 * return that same Handler.
 */
package com.amazon.identity.auth.device;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class ThreadUtils {
   public static final Executor commonThreadPool = new NamedExecutor("MAPCommonThreadPool");
   private static Thread workerThread;
   private static Handler workerHandler;
   private static final Object[] lock = new Object[0];

   public static void runOnPool(Runnable runnable) {
      commonThreadPool.execute(runnable);
   }

   public static boolean isMainThread() {
      Looper mainLooper = Looper.getMainLooper();
      boolean result = false;
      if (mainLooper != null) {
         boolean isMain;
         // The caller is on the main thread exactly when its own looper is the main looper; with
         // no main looper the result is false.
         if (Looper.getMainLooper() == Looper.myLooper()) {
            isMain = true;
         } else {
            isMain = false;
         }

         result = false;
         if (isMain) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Posts asynchronously and returns at once, even when already on the main thread.
    */
   public static void runOnMainThread(Runnable runnable) {
      (new Handler(Looper.getMainLooper())).post(runnable);
   }

   /**
    * Off the main thread the runnable runs synchronously on the caller; only main-thread callers
    * get it queued on the pool.
    */
   public static void runOnBackgroundIfMain(Runnable runnable) {
      if (!isMainThread()) {
         runnable.run();
      } else {
         runOnPool(runnable);
      }

   }

   public static Handler getWorkerHandler() {
      synchronized(lock) {
         if (workerHandler != null) {
            return workerHandler;
         } else {
            workerThread = new Thread() {
               public void run() {
                  Looper.prepare();
                  synchronized(ThreadUtils.lock) {
                     // Created after Looper.prepare, so this Handler is bound to the worker
                     // thread's looper.
                     ThreadUtils.workerHandler = new Handler();
                     ThreadUtils.lock.notifyAll();
                  }
                  Looper.loop();
               }
            };
            workerThread.start();
            boolean interrupted = false;
            while (workerHandler == null) {
               try {
                  // wait releases lock so the worker can enter its synchronized block and publish
                  // the Handler; the loop covers spurious wakeups.
                  lock.wait();
               } catch (InterruptedException e) {
                  interrupted = true;
               }
            }
            // An interrupt is re-asserted only once the Handler exists, so the caller never gets
            // null.
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
            return workerHandler;
         }
      }
   }

   public static StringWrapper createStringWrapper(String value) {
      return new StringWrapper(value);
   }
}
