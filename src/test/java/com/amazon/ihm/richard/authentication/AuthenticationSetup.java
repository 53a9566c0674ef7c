package com.amazon.ihm.richard.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import com.amazon.ihm.richard.RichardApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** What the authentication tests start from: the app's CentralAuthenticationManager, its methods, the device's sensor. */
public final class AuthenticationSetup {
    private AuthenticationSetup() {
    }

    public static CentralAuthenticationManager cam() {
        return RichardApplication.fromContext(RuntimeEnvironment.getApplication()).getCentralAuthenticationManager();
    }

    /**
     * Turns an authentication method on or off as the settings screen does; a failure fails the test.
     * Turning one off, or fingerprint on, first asks for the password on the activity's behalf.
     */
    public static void setMethod(Activity activity, AuthenticationMethod method, boolean enabled) {
        cam().setAuthenticationMethodState(activity, method, enabled,
                new CentralAuthenticationManager.SetAuthenticationMethodStateCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }

    /**
     * A device with a fingerprint sensor the app may use and a secure lock screen, no finger enrolled yet.
     * Fingerprints run on the platform's fingerprint service as Robolectric provides it.
     */
    public static ShadowFingerprintManager fingerprintDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return fingerprints;
    }
}
