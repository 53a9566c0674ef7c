// Stand-in for the coral retry library's DenyTransiencyStrategy (com.amazon.coral.retry.transiency), written from its callers in com.amazon.coral.retry.strategy.
package com.amazon.coral.retry.transiency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds every failure transient except those of the unrecoverable types (or their subtypes).
 */
public class DenyTransiencyStrategy implements TransiencyStrategy {
    private final List<Class<? extends Throwable>> unrecoverable;

    public DenyTransiencyStrategy(final Collection<Class<? extends Throwable>> unrecoverable) {
        this.unrecoverable = new ArrayList<Class<? extends Throwable>>(unrecoverable);
    }

    @Override
    public boolean isTransient(final Throwable failure) {
        for (final Class<? extends Throwable> type : unrecoverable) {
            if (type.isInstance(failure)) {
                return false;
            }
        }
        return true;
    }
}
