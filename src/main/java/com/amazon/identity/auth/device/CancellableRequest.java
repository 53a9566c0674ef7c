/*
 * A prepared request whose work begins when start is called.
 */
package com.amazon.identity.auth.device;

public interface CancellableRequest {
	void start();
}
