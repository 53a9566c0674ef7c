// Stand-in for the coral retry library's RetryInvocationHandler (com.amazon.coral.retry.util), written from its caller com.amazon.coral.retry.RetryWrapper.
package com.amazon.coral.retry.util;

import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.RetryingCallable;
import com.amazon.ihm.richard.util.Supplier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Calls the target's method through a {@link RetryingCallable}. A method with an entry in the
 * per-method map uses that strategy, and an entry of null means no retries; other methods use the
 * default strategy. The methods of Object are never retried.
 *
 * @param <I> The interface type
 */
public final class RetryInvocationHandler<I, CONTEXT> implements InvocationHandler {

    private final I target;
    private final RetryStrategy<CONTEXT> defaultStrategy;
    private final Map<Method, RetryStrategy<CONTEXT>> retryMethods;
    private final Supplier<CONTEXT> contextSupplier;

    private RetryInvocationHandler(final I target, final RetryStrategy<CONTEXT> defaultStrategy,
            final Map<Method, RetryStrategy<CONTEXT>> retryMethods, final Supplier<CONTEXT> contextSupplier) {
        if (target == null) {
            throw new IllegalArgumentException("A target is required");
        }
        this.target = target;
        this.defaultStrategy = defaultStrategy;
        this.retryMethods = retryMethods;
        this.contextSupplier = contextSupplier;
    }

    /**
     * Every call hands the strategy a null context.
     */
    public static <I, CONTEXT> RetryInvocationHandler<I, CONTEXT> of(final I target,
            final RetryStrategy<CONTEXT> defaultStrategy, final Map<Method, RetryStrategy<CONTEXT>> retryMethods) {
        return new RetryInvocationHandler<>(target, defaultStrategy, retryMethods, null);
    }

    /**
     * Every call asks contextSupplier once for the context handed to the strategy.
     */
    public static <I, CONTEXT> RetryInvocationHandler<I, CONTEXT> of(final I target,
            final RetryStrategy<CONTEXT> defaultStrategy, final Map<Method, RetryStrategy<CONTEXT>> retryMethods,
            final Supplier<CONTEXT> contextSupplier) {
        return new RetryInvocationHandler<>(target, defaultStrategy, retryMethods, contextSupplier);
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final Callable<Object> attempt = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    // Errors and other throwables are not retried: they leave at once.
                    throw new UndeclaredThrowable(cause);
                }
            }
        };
        final RetryStrategy<CONTEXT> strategy = strategyFor(method);
        try {
            if (strategy == null) {
                return attempt.call();
            }
            final CONTEXT context = contextSupplier == null ? null : contextSupplier.get();
            return new RetryingCallable<Object>(strategy, attempt, context).call();
        } catch (UndeclaredThrowable e) {
            throw e.getCause();
        }
    }

    private RetryStrategy<CONTEXT> strategyFor(final Method method) {
        if (method.getDeclaringClass() == Object.class) {
            return null;
        }
        if (retryMethods != null && retryMethods.containsKey(method)) {
            return retryMethods.get(method);
        }
        return defaultStrategy;
    }

    /**
     * Carries a non-Exception throwable of the target out of the Callable unchanged.
     */
    private static final class UndeclaredThrowable extends RuntimeException {
        UndeclaredThrowable(final Throwable cause) {
            super(cause);
        }
    }
}
