/*
 * Stand-in for the phone's fingerprint sensor, which this machine lacks. It enrols a strong
 * biometric (or none) in what BiometricManager reports, and answers the open BiometricPrompt as
 * the sensor would for a matching finger. It drives Robolectric's own BiometricManager
 * and BiometricPrompt shadows, which take the place of the system's biometric service.
 */
package device;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public final class FingerprintSensor {
    private FingerprintSensor() {
    }

    /** A strong biometric enrolled (true) or none (false). */
    public static void enroll(Context context, boolean enrolled) {
        ShadowBiometricManager manager = Shadow.extract(context.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled);
        // Robolectric's manager answers this value itself unless it is a connected strong sensor
        manager.setAuthenticatorType(enrolled ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    }

    /** The user's finger matches: the open prompt succeeds. */
    public static void touch() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
