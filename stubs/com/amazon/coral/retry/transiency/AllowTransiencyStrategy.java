// Stand-in for the coral retry library's AllowTransiencyStrategy (com.amazon.coral.retry.transiency), written from its callers in com.amazon.coral.retry.strategy.
package com.amazon.coral.retry.transiency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds a failure transient only when it is of a recoverable type (or a subtype), or when one of
 * its causes is of a recoverable cause type. Every other failure is not transient.
 */
public class AllowTransiencyStrategy implements TransiencyStrategy {
    private final List<Class<? extends Throwable>> recoverable;
    private final List<Class<? extends Throwable>> recoverableCauses;

    public AllowTransiencyStrategy(final Collection<Class<? extends Throwable>> recoverable,
            final Collection<Class<? extends Throwable>> recoverableCauses) {
        this.recoverable = new ArrayList<Class<? extends Throwable>>(recoverable);
        this.recoverableCauses = new ArrayList<Class<? extends Throwable>>(recoverableCauses);
    }

    @Override
    public boolean isTransient(final Throwable failure) {
        if (isAnyOf(failure, recoverable)) {
            return true;
        }
        // Walks the cause chain; the map guards against a chain that loops back on itself.
        final Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        Throwable cause = failure == null ? null : failure.getCause();
        while (cause != null && seen.put(cause, Boolean.TRUE) == null) {
            if (isAnyOf(cause, recoverableCauses)) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private static boolean isAnyOf(final Throwable throwable, final List<Class<? extends Throwable>> types) {
        for (final Class<? extends Throwable> type : types) {
            if (type.isInstance(throwable)) {
                return true;
            }
        }
        return false;
    }
}
