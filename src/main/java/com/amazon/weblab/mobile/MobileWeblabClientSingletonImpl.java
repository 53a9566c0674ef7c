package com.amazon.weblab.mobile;

/**
 * Singleton holder for a single process-wide
 * {@link IMobileWeblabClient} instance.
 */
public final class MobileWeblabClientSingletonImpl {

	/**
	 * Write-once. There is no reset, so after setInstance succeeds, later setInstance calls throw
	 * for the life of the process.
	 */
	private static IMobileWeblabClient sClient;

	/**
	 * Obtain an instance of {@code IMobileWeblabClient}.
	 *
	 * @return An {@code IMobileWeblabClient} instance.
	 * @throws IllegalStateException if an instance has not yet been set.
	 */
	public static IMobileWeblabClient getInstance() throws IllegalStateException {
		// There is no lazy default; setInstance must run before any getInstance call.
		if (sClient == null) {
			throw new IllegalStateException("An instance has not yet been set.");
		}

		return sClient;
	}

	/**
	 * Sets an instance of {@code IMobileWeblabClient}.
	 *
	 * @param client The {@code IMobileWeblabClient} instance to set.
	 * @throws IllegalArgumentException if {@code client} is {@code null}.
	 * @throws IllegalStateException if an instance has already been set.
	 */
	public static void setInstance(final IMobileWeblabClient client) throws IllegalArgumentException,
			IllegalStateException {
		if (client == null) {
			throw new IllegalArgumentException("client can't be null");
		}

		// Throws even when the same client is passed again.
		if (sClient != null) {
			throw new IllegalStateException("An instance has already been set");
		}

		sClient = client;
	}
}
