/*
 * Callbacks for an auth request's start, finish, success result or authentication failure.
 */
package com.amazon.identity.auth.device;

public interface AuthCallback {

	public void onSuccess(final Object result);
	public void onStart();
	public void onFinish();
	public void onAuthenticationFailed();
	
}
