package net.velberio.plugins.KeyKeeper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * AES 128 Encryption provider.
 * Modes supported:
 * MODE_FROM_INSTANCE_ID: The encryption key is generated from the data protection key and
 * the instance ID
 * MODE_FROM_DEVICE_ID and MODE_FROM_SHARED_PREFERENCES: The recovery modes, which generate the key
 * from the device id or from the device id stored in the shared preferences. These modes are
 * only used by decryptRecovery().
 */
class EncryptionProvider {

    /** The log tag */
    private final String TAG = "EncryptionProvider";

    /** the plugin context for retrieving information about the application and the app state */
    private final Context mContext;

    /** An interface representing the cordova activity/app state */
    private final CordovaInterface cordova;

    /**
     * the web view
     */
    private final CordovaWebView webView;

    /** The text encoding to be used by the EncryptionProvider */
    private final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /** The secret key generation algorithm */
    private final String AES = "AES";

    /** The mode of generation of the encryption key from the instance ID */
    private final String MODE_FROM_INSTANCE_ID = "net.velberio.plugins.KeyKeeper.ModeFromInstanceId";
    /**
     * These values are case labels in buildKey, so they must stay final with literal initializers.
     * That makes them constant expressions.
     */
    private final String MODE_FROM_DEVICE_ID = "net.velberio.plugins.KeyKeeper.ModeFromDeviceId";
    private final String MODE_FROM_SHARED_PREFERENCES = "net.velberio.plugins.KeyKeeper.ModeFromSharedPreferences";

    EncryptionProvider(Context context, CordovaInterface cordova, CordovaWebView webView) {
        mContext = context;
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Encrypt a plain text string
     * @param plainText the String objcetct to be encrypted
     * @return the string representing the ciphertext
     */
    String encrypt(String plainText) {
        String cipherText = null;
        try {
            // The key text is data protection key + hashed instance id. decrypt rebuilds it the
            // same way, so ciphertext stays readable only while both parts are unchanged.
            String key = buildKey(MODE_FROM_INSTANCE_ID);
            // The transformation string must match the one in decryptDataWithKey, or decryption
            // fails.
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, buildAes128Key(key));
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes(UTF8_CHARSET));
            // Base64.DEFAULT adds line breaks. decryptDataWithKey decodes with the same flag,
            // which accepts them.
            cipherText = Base64.encodeToString(cipherBytes, Base64.DEFAULT);
        } catch ( Exception e) {
            // Any failure, including a null key spec, ends here and makes encrypt return null.
            Log.e(TAG, "Exception in encrypt(): " + e.getMessage());
        }

        return cipherText;
    }

    /**
     * Returns null on any failure: malformed Base64, a wrong key (padding error) or a null key
     * spec.
     */
    private String decryptDataWithKey(String encodedCiphertext, String key) {
        String decodedMessage = null;
        try {
            Cipher decodeCiphert = Cipher.getInstance(AES);
            decodeCiphert.init(Cipher.DECRYPT_MODE, buildAes128Key(key));
            byte[] plain = decodeCiphert.doFinal(Base64.decode(encodedCiphertext, Base64.DEFAULT));
            decodedMessage = new String(plain, UTF8_CHARSET);
        }
        catch ( Exception e ) {
            Log.e(TAG, "Exception in decryptDataWithKey(): " + e.getMessage());
        }

        return decodedMessage;

    }
    /**
     * Decrypt the string message
     * @param encodedCiphertext the string object in its encoded form
     * @return the plaintext message (will return null if the message can not be decoded)
     */
    String decrypt(String encodedCiphertext)
    {
        // The return message
        String decodedMessage = null;

        try {
            String key = buildKey(MODE_FROM_INSTANCE_ID);
            // decryptDataWithKey catches its own exceptions, so null here means decryption failed.
            decodedMessage = decryptDataWithKey(encodedCiphertext, key);
        } catch ( Exception e) {
            Log.w(TAG, "Exception in decrypt()" +  e.getMessage()); // Not an error
        }

        return decodedMessage;
    }


    /**
     * Used to recover previous version of the application. This method will try to get the decryption key from the phone id
     * if not accessible, will try using the shared preferences
     * @param encodedCiphertext the string representing the ciphertext
     * @return the plaintext string of the ciphertext if successfull, an empty string otherwise
     */
    String decryptRecovery(String encodedCiphertext) {
        try {
            // try to access the phone id to create key
            boolean hasReadPhoneStatePermission =
                    ContextCompat.checkSelfPermission(
                            mContext, Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED;
            // A failed decryption below yields null. "" is returned only when an exception escapes
            // outside decryptDataWithKey.
            String key;
            // we are in SDK <= 28
            if ( (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && hasReadPhoneStatePermission ) {
                // use android id and phone id
                Log.i(TAG, "Provo a generare la key mediante deviceId");
                key = buildKey(MODE_FROM_DEVICE_ID);
            }
            else { // device id not accessible --> try using the shared preferences
                Log.i(TAG, "DeviceId non accessibile. Provo a ricostruire la key mediante shared preferences");
                // When the preferences hold no id, the hashed part is null and the key text ends
                // in "null".
                key = buildKey(MODE_FROM_SHARED_PREFERENCES);
            }

            return decryptDataWithKey(encodedCiphertext, key);
        } catch ( Exception e ) {
            Log.e(TAG, "Exception in decryptRecovery(): " + e.getMessage());
            return ""; // return an empty string
        }
    }

    /**
     * Build the AES128 bit key used to decrypt the message
     * @param key the key from which the construction is made
     * @return the resulting secret SecretKeySpec needed by Cipher object to be initialized
     */
    private SecretKeySpec buildAes128Key(String key) {
        try {
            final MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // A SHA-1 digest is 20 bytes. Only the first 16 are kept, giving an AES-128 key; for
            // example, digest bytes 0..19 become key bytes 0..15.
            byte[] keyBytes = Arrays.copyOf(sha.digest(key.getBytes(UTF8_CHARSET)), 16);
            return new SecretKeySpec(keyBytes, AES);
        } catch ( Exception e ) {
            Log.e(TAG, "Exception inside EncryptionProvider");
        }

        // A null spec makes Cipher.init throw, and the callers catch that and return null.
        return null;
    }

    /**
     * Allows to build the key to be used in the AES 128 encryption
     * @param mode The mode with which the key is generated
     * @return The built key
     * @throws InstantiationException if the data protection key provider cannot be created
     */
    private String buildKey(String mode) throws InstantiationException {
        // If the provider cannot be created no key is built: the exception reaches the caller,
        // which fails.
        String dataProtectionKey = null;
        try {
            dataProtectionKey = GetKeyProvider().GetDataSecurityKey(mContext, true);
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw e;
        }

        String key = null;
        try {
            switch ( mode ) {
                case MODE_FROM_INSTANCE_ID:
                    key = DeviceIdProvider.getHashedInstanceID();
                    break;
                case MODE_FROM_DEVICE_ID:
                    key = DeviceIdProvider.getHashedDeviceID(mContext);
                    break;
                case MODE_FROM_SHARED_PREFERENCES:
                    key = DeviceIdProvider.getHashedDeviceIDFromPreferences(mContext);
                    break;
                default:
                    // Caught by the generic catch below, so an unknown mode leaves key null
                    // instead of propagating.
                    throw new Exception("Mode non valido: impossibile generare chiave");
            }

        }
        catch (NoSuchAlgorithmException noAlgoException) {
            Log.e(TAG,"Impossibile recuperare Instance ID: " + noAlgoException.getMessage());
        }
        catch (UnsupportedEncodingException encodingException) {
            Log.e(TAG, "Impossibile recuperare Instance ID: " + encodingException.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // String concatenation renders null parts as "null", so this never returns null itself.
        // For example, "abc" and null give "abcnull".
        return dataProtectionKey + key;
    }


    private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
        return DataProtectionKeyProvider.GetInstance(cordova, this.webView);

    }
}
