package com.amazon.coral.retry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Creates a dynamic proxy of an interface that hands every call to an {@link InvocationHandler}.
 *
 * @param <I> The interface type
 */
public final class ProxyWrapper<I> {

    private final Class<I> interfaceType;
    private final InvocationHandler invocationHandler;

    private ProxyWrapper(final Class<I> interfaceType, final InvocationHandler invocationHandler) {
        this.interfaceType = interfaceType;
        this.invocationHandler = invocationHandler;
    }

    public static <I> ProxyWrapper<I> of(final Class<I> interfaceType, final InvocationHandler invocationHandler) {
        if (interfaceType == null || !interfaceType.isInterface()) {
            throw new IllegalArgumentException("Only interfaces can be wrapped: " + interfaceType);
        }
        if (invocationHandler == null) {
            throw new IllegalArgumentException("An invocation handler is required");
        }
        return new ProxyWrapper<>(interfaceType, invocationHandler);
    }

    /**
     * @return a new proxy implementing the interface; each call builds another one.
     */
    public I wrap() {
        return interfaceType.cast(Proxy.newProxyInstance(interfaceType.getClassLoader(),
                new Class<?>[] { interfaceType }, invocationHandler));
    }
}
