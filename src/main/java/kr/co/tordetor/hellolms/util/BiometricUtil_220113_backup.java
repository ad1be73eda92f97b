/*
 * Checks for strong biometric support and, when none is enrolled, opens the system enrollment
 * screen. It also manages one AES/GCM Android Keystore key under KEY_NAME, which requires user
 * authentication and is invalidated by enrollment changes. Callers check with isAllowBiometric,
 * get an initialized Cipher from initBiometricForEncryption or initBiometricForDecryption, and
 * hand it to startBiometric, which always binds the prompt to that cipher. hasFingerPrintChanged
 * detects an invalidated key and replaces it. All key work passes through getCipher, getSecretKey
 * and generateSecretKey, which share one alias and one transformation.
 */
package kr.co.tordetor.hellolms.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * All members are static. The shared state lives in the keystore entry, not in fields.
 */
public class BiometricUtil_220113_backup {

    private static final String _tag = "BiometricUtil";

    // Whether a fingerprint exists or not
    public static boolean isAllowBiometric(Context con) {
        int status = BiometricManager.from(con).canAuthenticate(Authenticators.BIOMETRIC_STRONG);
        // The raw status is logged before the switch, so every outcome leaves its code in the log.
        Log.d(_tag, "checkBiometrics >>> " + status);
        // Every branch except BIOMETRIC_SUCCESS clears this flag, so only that status returns
        // true.
        boolean biometricEnable = true;
        switch (status) {
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED: biometricEnable = false; Log.e(_tag, status + " : 생체인증을 지원하지 않는 기기"); break;
            case BiometricManager.BIOMETRIC_SUCCESS: Log.d(_tag, "App can authenticate using biometrics."); break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: biometricEnable = false; Log.e(_tag, "Biometric features are currently unavailable."); break;
            // Besides returning false, this branch starts an activity. From API level R it opens
            // the biometric enrollment screen, and below R it opens the general security settings
            // screen.
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: biometricEnable = false; Log.e(_tag, status + " : 생체인증 추가 필요");
                // open the system enrollment screen
                Intent itent= new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_SECURITY_SETTINGS);
                // NEW_TASK is needed because con may be a non-Activity context, such as the
                // application context, and starting an activity from one requires this flag.
                itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Asks the enrollment screen for strong biometrics, the same class the status
                // check above used.
                itent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_STRONG);
                con.startActivity(itent); break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: biometricEnable = false; Log.e(_tag, "No biometric features available on this device."); break;
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED: biometricEnable = false; Log.e(_tag, status + " : 보안 업데이트 필요"); break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN: biometricEnable = false; Log.e(_tag, status + " : 보안 업데이트 필요"); break;
            default: biometricEnable = false; Log.e(_tag, status + " : 알 수 없는 응답코드"); break;
        }

        return biometricEnable;
    }

    // check if fingerprint has changed
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean hasFingerPrintChanged() throws Exception {
        // Both stay null when the lookup below throws, and the branch after the try relies on
        // that.
        SecretKey secretKey = null;
        Cipher cipher = null;

        try {
            cipher = getCipher();
            // Errors here are logged, not thrown. A null cipher becomes the exception below, while
            // a null key (getKey finds no entry for the alias) triggers generation of a new key.
            secretKey = getSecretKey();
        } catch (Exception e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); }

        if( cipher == null ) {
            throw new Exception("cipher init failed");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            try {
                // Creates the key on the first run so that the init below has a key to probe. Its
                // validity duration is left at the default.
                if (secretKey == null) generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(ENCRYPTED_BLOCK_MODE)
                        .setEncryptionPaddings(ENCRYPTION_PADDING)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true)
                        .build());
                try {
                    // if KeyPermanentlyInvalidatedException is thrown, it means that
                    // the fingerprint has changed.
                    cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
                } catch (KeyPermanentlyInvalidatedException e) {
                    // Replaces the invalidated key under the same alias and reports true once.
                    // Later calls see the new key and return false, and data sealed with the old
                    // key cannot be recovered.
                    generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(ENCRYPTED_BLOCK_MODE)
                            .setEncryptionPaddings(ENCRYPTION_PADDING)
                            .setUserAuthenticationRequired(true)
                            .setInvalidatedByBiometricEnrollment(true)
                            .build());
                    return true;
                } catch (InvalidKeyException e) {
                    // Non-invalidation key errors pass through and are logged and rethrown again
                    // by the outer catch.
                    throw e;
                }
            } catch (Exception e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
        }
        // Reached when init succeeds or when the API level is below N.
        return false;
    }

    // Fingerprint authentication dialog control
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void startBiometric(FragmentActivity activity, String title, String subtitle, BiometricPrompt.AuthenticationCallback callback, Cipher cipher) throws KeyPermanentlyInvalidatedException, Exception {
        try {
            // The callback runs on the main executor, so its handlers execute on the UI thread.
            Executor executor = ContextCompat.getMainExecutor(activity.getApplicationContext());

            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, callback);

            // The negative button text is mandatory because device credentials are not allowed.
            // Confirmation is switched off so passive biometrics complete without a tap.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("취소")
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                    .setConfirmationRequired(false)
                    .build();

            // Always authenticates through a CryptoObject, so callers pass a cipher from
            // initBiometricForEncryption or initBiometricForDecryption. On success the callback
            // result carries that cipher, ready for one operation.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

        } catch (Exception e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
    }

    // init cipher in Encryption mode
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Cipher initBiometricForEncryption(boolean need2SetSecretKey) throws KeyPermanentlyInvalidatedException, Exception {
        try {
            // Replacing the key first makes anything encrypted under the previous key
            // undecryptable.
            if(need2SetSecretKey) { setNewSecretKey(); }

            Cipher cipher = getCipher();
            SecretKey secretKey = getSecretKey();
            // The keystore picks a random GCM nonce here. Keep cipher.getIV() after encrypting,
            // because decryption needs it. This init throws KeyPermanentlyInvalidatedException
            // after an enrollment change.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
        catch (Exception e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
    }

    // init cipher in Decryption mode
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Cipher initBiometricForDecryption(boolean need2SetSecretKey, byte[] nonceBytes) throws KeyPermanentlyInvalidatedException, Exception
    {
        try {
            if(need2SetSecretKey) setNewSecretKey();

            Cipher cipher = getCipher();
            SecretKey secretKey = getSecretKey();
            // nonceBytes must be the IV from the encrypting cipher. 128 bits matches the
            // keystore's default GCM tag length.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, nonceBytes));

            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
        catch (Exception e) { e.printStackTrace(); Log.e(_tag, e.getMessage()); throw e; }
    }

    // set new secret key
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void setNewSecretKey() throws Exception {
        // Same alias as every other key operation, so this overwrites whatever key is stored under
        // KEY_NAME.
        generateSecretKey(getKeyGenParameterSpec());
    }

    // get key gen parameter spec
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static KeyGenParameterSpec getKeyGenParameterSpec() throws Exception {
        // A validity of -1 requires a fresh biometric authentication for every use of the key.
        // Enrollment changes invalidate the key permanently.
        return new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(ENCRYPTED_BLOCK_MODE)
                .setEncryptionPaddings(ENCRYPTION_PADDING)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .build();
    }

    // generate secret key
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The key is kept by the AndroidKeyStore provider under the spec's alias. The value
        // returned by generateKey is not used, since getSecretKey fetches the key by alias.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    // get secret key
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static SecretKey getSecretKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before reading. getKey yields null when no key exists under
        // KEY_NAME.
        keyStore.load(null);

        return (SecretKey)keyStore.getKey(KEY_NAME, null);
    }

    // get cipher
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        // Produces "AES/GCM/NoPadding", which must match the key's block mode and padding.
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES +
                "/" + ENCRYPTED_BLOCK_MODE +
                "/" + ENCRYPTION_PADDING);
    }

    // Base64 인코딩
    public static String encodeBase64(byte[] target) throws Exception {
        // Flag 0 is Base64.DEFAULT, so long output is line-wrapped; decoding with 0 accepts that.
        return Base64.encodeToString(target, 0);
    }
    // Base64 디코딩
    public static String decodeBase64(String target) throws Exception {
        // Decodes into UTF-8 text, so it suits only Base64 that wraps text, not binary values such
        // as a nonce.
        return new String(Base64.decode(target, 0), Charset.forName("UTF-8"));
    }

    /**
     * Same alias string as in BiometricUtil, so both classes read and replace the same keystore
     * entry within the app.
     */
    private static final String KEY_NAME = "HelloLMS_Android";
    private static final String ENCRYPTED_BLOCK_MODE = "GCM";
    private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;
    private static final String ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
}
