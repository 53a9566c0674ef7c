package com.amazon.coral.retry;

import com.amazon.coral.retry.strategy.AdaptiveRetryStrategy;
import com.amazon.coral.retry.strategy.CallListeningRetryStrategyChain;
import com.amazon.coral.retry.util.RetryInvocationHandler;
import com.amazon.ihm.richard.util.Supplier;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides retry functionality for arbitrary interfaces with {@link #wrap(Object)} and
 * {@link #wrap(Object,Supplier)}. The former only works with {@link RetryStrategy} instances while the latter allows
 * clients to specify custom contexts for each call. This is necessary for strategies like
 * {@link AdaptiveRetryStrategy} that need a call qualifier to distinguish between calls. A {@link MetricsRecorder}
 * should also be specified in the context for adaptive retries.
 *
 * @param <I> The interface type used
 */
public final class RetryWrapper<I, CONTEXT> {

    private final Class<I> interfaceType;

    /**
     * May be null when the builder was created without a strategy and retry(strategy) was never
     * called. build() does not check it.
     */
    private final RetryStrategy<CONTEXT> retryStrategy;

    /**
     * Per-method overrides. A key mapped to null marks a method with retries explicitly disabled,
     * which containsKey still distinguishes from a method that was never added.
     */
    private final Map<Method, RetryStrategy<CONTEXT>> retryMethods;

    private RetryWrapper(final Class<I> interfaceType, final RetryStrategy<CONTEXT> retryStrategy,
            final Map<Method, RetryStrategy<CONTEXT>> retryMethods) {
        this.interfaceType = interfaceType;
        this.retryStrategy = retryStrategy;
        this.retryMethods = retryMethods;
    }

    /**
     * Creates a shell {@link Builder} for the given {@code interfaceType} and {@code retryStrategy}.
     *
     * This strategy will be used as the default for all methods on the given interface
     * @param interfaceType
     *            The interface type to wrap
     * @param retryStrategy
     *            The strategy to be used for all unspeficied methods
     * @return The builder instance to further customize the interface. The underlying interface contract is the
     *         specified interfaceType
     */
    public static <I, CONTEXT> Builder<I, CONTEXT> builder(final Class<I> interfaceType,
            final RetryStrategy<CONTEXT> retryStrategy) {
        return new Builder<>(interfaceType, retryStrategy);
    }

    /**
     * Creates a shell {@link Builder} for the given {@code interfaceType}. The
     * {@link Builder#retry(com.amazon.coral.retry.RetryStrategy)} method must be later called to provide the default
     * retry strategy for all unspecified methods.
     *
     * This strategy will be used as the default for all methods on the given interface
     * @param interfaceType
     *            The interface type to wrap
     * @return The builder instance to further customize the interface. The underlying interface contract is the
     *         specified interfaceType
     */
    public static <I, CONTEXT> Builder<I, CONTEXT> builder(final Class<I> interfaceType) {
        return new Builder<>(interfaceType, null);
    }

    /**
     * Wraps the target {@link I} with retry functionality. This works for all strategies except
     * {@link AdaptiveRetryStrategy} since they require contextual information about the underlying call. Clients should
     * instead use {@link #wrap(Object, Supplier)} for adaptive strategies
     *
     * @param target
     *            The target {@link I} to wrap
     * @return The retry wrapped {@link I}
     * @throws {@link IllegalArgumentException} if the configured strategy is an instance of
     *         {@link AdaptiveRetryStrategy} or {@link CallListeningRetryStrategyChain}
     */
    public I wrap(final I target) {
        // Only the default strategy is checked. Strategies registered per method in retryMethods
        // are not inspected here.
        if (retryStrategy instanceof AdaptiveRetryStrategy || retryStrategy instanceof CallListeningRetryStrategyChain) {
            throw new IllegalArgumentException(
                    "AdaptiveRetryStrategy requires a contextual retry wrapper." + " Use wrap(I, Supplier<CONTEXT>).");
        }
        // Each call builds a new proxy, so one wrapper can wrap many targets.
        return ProxyWrapper.of(interfaceType, RetryInvocationHandler.of(target, retryStrategy, retryMethods)).wrap();
    }

    /**
     * Wraps the target {@link I} with retry functionality including custom contexts for each call. The returned
     * {@code contextSupplier} should return an instance of type {@link CONTEXT} for each call. This is necessary for
     * certain strategies like {@link AdaptiveRetryStrategy} which require a {@link MetricsRecorder} in order to work
     *
     * @param target
     *            The target {@link I} to wrap
     * @param contextSupplier
     *            The context supplier for each call
     * @return The retry wrapped {@link I}
     */
    public I wrap(final I target, final Supplier<CONTEXT> contextSupplier) {
        // No strategy type check here: any strategy is accepted once a context supplier is given.
        RetryInvocationHandler<I, CONTEXT> retryInvocationHandler = RetryInvocationHandler
                .of(target, retryStrategy, retryMethods, contextSupplier);
        return ProxyWrapper.of(interfaceType, retryInvocationHandler).wrap();
    }

    public static final class Builder<I, CONTEXT> {
        /**
         * Not final because retry(strategy) may replace the default after construction.
         */
        private RetryStrategy<CONTEXT> retryStrategy;

        private final Class<I> interfaceType;

        private final Map<Method, RetryStrategy<CONTEXT>> retryMethods;

        private Builder(final Class<I> interfaceType, final RetryStrategy<CONTEXT> retryStrategy) {
            checkArgument(interfaceType != null, "Cannot create builder without interface type");

            this.retryStrategy = retryStrategy;
            this.interfaceType = interfaceType;
            // Passed to RetryWrapper without copying, so RetryWrapper keeps this same map. Methods
            // added through this builder after build() still change wrappers already built.
            this.retryMethods = new HashMap<>();
        }

        /**
         * Overrides the default {@link RetryStrategy} for all methods on the configured interface
         * @param strategy
         *            The strategy for all unspecified methods
         * @return The updated {@link Builder} instance
         */
        public Builder<I, CONTEXT> retry(final RetryStrategy<CONTEXT> strategy) {
            this.retryStrategy = strategy;
            return this;
        }

        /**
         * Use the specified {@link RetryStrategy} for for all calls to {@code method}.
         * <p/>
         * Only use this method if you need method level control. Otherwise, use {@link #retry(RetryStrategy)} to
         * configure a global strategy
         * @param method
         *            The method to apply the strategy
         * @param strategy
         *            The strategy to use for all calls. Can't be {@code null}
         * @return The updated {@link Builder} instance
         */
        public Builder<I, CONTEXT> retry(final Method method, final RetryStrategy<CONTEXT> strategy) {
            return retryMethod(method, strategy, true);
        }

        /**
         * Explicitly disable retries for {@code method}
         * @param method
         *            The method to disable retries for
         * @return The updated {@link Builder} instance
         */
        public Builder<I, CONTEXT> noRetry(final Method method) {
            // Stores a null strategy under the method key. That entry, not absence, records the
            // opt-out.
            return retryMethod(method, null, false);
        }

        /**
         * Builds the {@link RetryWrapper} instance
         * @return The retry instance
         */
        public RetryWrapper<I, CONTEXT> build() {
            return RetryWrapper.of(interfaceType, retryStrategy, retryMethods);
        }

        private Builder<I, CONTEXT> retryMethod(final Method method, final RetryStrategy<CONTEXT> strategy,
                final boolean retry) {
            checkArgument(method != null, "Cannot add null method to builder");
            // getMethods() lists public methods including inherited ones. A Method from a
            // superinterface is accepted, but one taken from an implementing class is not:
            // Method.equals compares the declaring class.
            checkArgument(Arrays.asList(interfaceType.getMethods()).contains(method),
                    "Can't add retry method for a method that is not part of the contract");
            // Duplicates are rejected even across retry and noRetry, because a null value still
            // counts as a key.
            checkArgument(!retryMethods.containsKey(method), "Can't specify the same method twice!");
            // A null strategy is allowed only through noRetry (retry == false).
            checkArgument(!retry || strategy != null,
                    "Can't specify null strategy for method. Use #noRetryMethod if this is your desired behavior");
            // Once stored, this entry cannot be replaced or removed through the builder.
            this.retryMethods.put(method, strategy);
            return this;
        }

        private void checkArgument(final boolean expression, final String message) {
            if (!expression) {
                throw new IllegalArgumentException(message);
            }
        }

    }

    private static <I, CONTEXT> RetryWrapper<I, CONTEXT> of(final Class<I> interfaceType,
                                    final RetryStrategy<CONTEXT> strategy,
                                    final Map<Method, RetryStrategy<CONTEXT>> retryMethods) {
        return new RetryWrapper<>(interfaceType, strategy, retryMethods);
    }
}
