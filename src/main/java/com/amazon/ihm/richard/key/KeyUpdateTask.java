package com.amazon.ihm.richard.key;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;

/**
 * Fetches the key result from the key manager in the background.
 *
 * This does not save the key result.
 */
public class KeyUpdateTask extends ExceptionHandlingAsyncTask<Void, Void, KeyResult> {
    private final KeyManager keyManager;
    private final MetricEvent metricEvent;

    public KeyUpdateTask(final KeyManager keyManager,
                         final CancellableCallback<KeyResult> callback,
                         final MetricEvent metricEvent) {
        super(callback);
        this.keyManager = keyManager;
        this.metricEvent = metricEvent;
    }

    @Override
    protected KeyResult doInBackgroundInternal(final Void... voids) throws Exception {
        // Only the KeyResult is returned; the cached flag and request timestamp are dropped.
        // Exceptions from the key manager propagate out of this method.
        return keyManager.getKeyManagerOutput(metricEvent, false).getResult();
    }
}
