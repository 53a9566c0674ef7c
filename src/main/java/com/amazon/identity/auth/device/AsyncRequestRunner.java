/*
 * Runs an AuthRequestTask on a background pool and hands its listener callbacks to the caller's
 * ResponseListener on the thread of mHandler, which is normally the main thread. The constructor
 * builds the task with a wrapping listener whose methods each post one Runnable to mHandler.
 * Nothing touches the network until start() is called, and start() returns at once.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AsyncRequestRunner implements CancellableRequest {
    private final Context mContext;
    /**
     * Package-private and not final; the anonymous listener reads it through
     * AsyncRequestRunner.this each time a callback is posted.
     */
    Handler mHandler;
    private final AuthConfig settings;
    final AuthRequestTask responseDispatcher;

    public AsyncRequestRunner(Context context, AuthRequest authRequest, ResponseListener response, ConnectionHolder connector, AuthConfig settings) {
        this.mContext = context;
        this.settings = settings;
        // Prefers the main looper; only if that is null does the no-argument Handler bind to the
        // calling thread's looper, which requires that thread to have one.
        Looper myLooper = Looper.getMainLooper();
        if (myLooper != null) {
            this.mHandler = new Handler(myLooper);
        } else {
            this.mHandler = new Handler();
        }
        this.responseDispatcher = new AuthRequestTask(this.mContext, authRequest, new ResponseListener() {
            public void onData(byte[] data, int responseCode) {
                // Copied into finals so the Runnable can capture them; the array reference is
                // shared, so the caller's listener sees the same bytes the task produced.
                final byte[] bArr = data;
                final int i = responseCode;
                final ResponseListener responseListener = response;
                MainThreadPoster.post(AsyncRequestRunner.this.mHandler, new Runnable() {
                    public void run() {
                        responseListener.onData(bArr, i);
                    }
                });
            }

            public void onParsed(ParserContext context) {
                final ParserContext parserContext = context;
                final ResponseListener responseListener = response;
                MainThreadPoster.post(AsyncRequestRunner.this.mHandler, new Runnable() {
                    public void run() {
                        responseListener.onParsed(parserContext);
                    }
                });
            }

            public void onNetworkError() {
                final ResponseListener responseListener = response;
                MainThreadPoster.post(AsyncRequestRunner.this.mHandler, new Runnable() {
                    public void run() {
                        responseListener.onNetworkError();
                    }
                });
            }

            public void onSuccess() {
                final ResponseListener responseListener = response;
                MainThreadPoster.post(AsyncRequestRunner.this.mHandler, new Runnable() {
                    public void run() {
                        responseListener.onSuccess();
                    }
                });
            }

            public void onFailure() {
                final ResponseListener responseListener = response;
                MainThreadPoster.post(AsyncRequestRunner.this.mHandler, new Runnable() {
                    public void run() {
                        responseListener.onFailure();
                    }
                });
            }
        }, connector, this.settings);
    }

    /**
     * The task runs on a pool thread, so start() does not block. Results come back later through
     * the posted Runnables.
     */
    public void start() {
        ThreadUtils.runOnPool(new Runnable() {
            public void run() {
                AsyncRequestRunner.this.responseDispatcher.start();
            }
        });
    }
}
