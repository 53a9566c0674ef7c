package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

/**
 * Creates the service proxy of a weblab client.
 */
public final class ServiceProxyFactory {

    private ServiceProxyFactory() {
    }

    /**
     * @throws IllegalArgumentException if an argument, or a value ServiceProxy needs, is missing
     */
    public static IServiceProxy createServiceProxy(final IMobileWeblabClientAttributes attr,
            final IMobileWeblabRuntimeConfiguration runtimeConf, final ITriggerRequestListener listener) {
        return new ServiceProxy(attr, runtimeConf, listener);
    }
}
