package com.amazon.ihm.richard.authentication;

/**
 * Interface for FingerprintManager class.
 */
public interface FingerprintManagerInterface {
    /**
     * check if fingerprint is allowed access for this user
     *
     * @return true if user allowed fingerprint access
     */
    public boolean isFingerprintAllowed();

    /**
     * check if fingerprint is supported on device
     *
     * @return true if fingerprint hardware is found
     */
    public boolean isFingerprintSupported();

    /**
     * If the Device has fingerprint hardware and the user has enrolled fingerprints
     * then this returns true. Note however this does not mean that the user has
     * setup this specific app to accept fingerprint authentication.
     *
     * @return boolean whether fingerprint is setup or not
     */
    public boolean isFingerprintSetup();

    /**
     * Generates the cipher object and other crypto objects used by android during the fingerprint
     * authentication process. Then answers the fingerprint system response with a call to
     * handler.authenticate().
     *
     * <p>Note that this does not check if fingerprint is supported or if permission is granted.
     * These must be checked before this is called.
     *
     * @param handler the FingerprintHandler that manages this authentication
     */
    public void authenticateFingerprint(FingerprintActivity.FingerprintHandler handler);
}
