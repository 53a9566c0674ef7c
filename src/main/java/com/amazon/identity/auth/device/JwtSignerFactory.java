/*
 * Creates JwtSigner instances; JwtSigner.getInstance calls createSigner on the configured factory.
 */
package com.amazon.identity.auth.device;

public interface JwtSignerFactory {
	public JwtSigner createSigner();
}
