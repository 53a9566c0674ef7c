package com.amazon.weblab.mobile;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A weblab client: the treatments of the weblabs it registered, for its session, marketplace and
 * customer, fetched from the weblab service and kept in a cache that outlives the process.
 */
public interface IMobileWeblabClient {

    /**
     * @return the weblab, with its cached treatment, its locked one, or its default before the
     *         service assigned one.
     * @throws IllegalArgumentException if the weblab isn't registered
     */
    IMobileWeblab getWeblab(String weblabName);

    /**
     * @throws IllegalArgumentException if sessionId is null or empty
     */
    void setSessionId(String sessionId);

    /**
     * @throws IllegalArgumentException if marketplaceId is null or empty
     */
    void setMarketplaceId(String marketplaceId);

    /**
     * Sets the customer; null means none. A new customer invalidates the cached treatments.
     */
    void setDirectedId(String directedId);

    /**
     * Fetches the treatments of all registered weblabs in the background.
     *
     * @return the pending update
     * @throws RejectedExecutionException if the client can't queue the update
     */
    Future<?> updateAsync();

    /**
     * Fixes a weblab's treatment in this client until it is unlocked; the service's assignment
     * no longer applies and no trigger is recorded for it.
     *
     * @throws IllegalArgumentException if the weblab isn't registered or the treatment is empty
     */
    void lockWeblab(String weblabName, String treatment);

    void unlockWeblab(String weblabName);

    boolean isWeblabLocked(String weblabName);
}
