package net.velberio.plugins.DeviceInformation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import androidx.core.content.ContextCompat;

/**
 * A utility class which allows to generate an unique identifier for the device.
 * Requires the app library includes the {@link com.google.firebase} dependecy
 */
public class DeviceIdProvider {

    /** The name for the main shared preferences of the plugin */
    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.DeviceInformation";

    /** The key for the device id key in the plugin shared preferences  */
    private static final String SHARED_PREFERENCE_DEVICE_ID_KEY =
            SHARED_PREFERENCE_NAME + ".DeviceID";

    /** Log tag */
    private static final String TAG = "DeviceIdProvider";

    /////////////////
    // Private API //
    /////////////////

    /**
     * Writes the device id in the plugin shared preferences.
     * @param context the Application context
     * @param deviceId the UUID to be saved in the shared preferences
     */
    private static void saveDeviceIdInPreferences(Context context, String deviceId) {
        // apply() writes to disk asynchronously, but a later getDeviceIdFromPreferences in the
        // same process already sees the new value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(SHARED_PREFERENCE_DEVICE_ID_KEY, deviceId)
                .apply();
    }

    /**
     * Tries to retrieve the device id stored inside the shared preferences
     * @param context the Application context
     * @return the deviceId stored in the shared preferences (null if not present)
     */
    private static String getDeviceIdFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The contains() check lets an absent key return null, while a stored empty string comes
        // back as "".
        if ( sharedPreferences.contains(SHARED_PREFERENCE_DEVICE_ID_KEY) ) {
            return sharedPreferences.getString(SHARED_PREFERENCE_DEVICE_ID_KEY, "");
        }
        return null;
    }

    /**
     * Generates a unique id which is bound to the single installation
     * of the application in the device
     * @return the unique instance identifier
     */
    private static String getInstanceId() {
        // obtain the firebase instance id
        com.google.firebase.iid.FirebaseInstanceId instanceID =
                com.google.firebase.iid.FirebaseInstanceId.getInstance();
        // Both UUID halves below come from this one 32-bit hashCode, so two ids with equal
        // hashCode map to the same UUID.
        String deviceId = instanceID.getId();
        // Generate a unique 128 bit from that
        UUID deviceUuid = new UUID(deviceId.hashCode(), ((long)deviceId.hashCode() << 32) );
        // Worked example: hashCode 1 gives msb 0x1 and lsb 0x100000000, so this returns
        // "00000000-0000-0001-0000-000100000000". A negative hashCode is sign-extended and fills
        // the top 32 bits with ones. Any change to this format changes every key built from it.
        return deviceUuid.toString();
    }

    /**
     * Generates an unique id which is bound to the device itself
     * @return the unique id of the device
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceID(Context context) {
        // Stays "" on API levels above 28 or without READ_PHONE_STATE, so callers then hash the
        // empty string.
        String deviceId = "";

        // check permission to call get device id (in SDK <= 28)
        boolean hasReadPhoneStatePermission =
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // This gate must stay in step with the one in EncryptionProvider.decryptRecovery, which
        // picks MODE_FROM_DEVICE_ID under the same condition.
        boolean isPieOrOlder = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
        if ( isPieOrOlder && hasReadPhoneStatePermission ) {
            // The "" + prefixes below turn a null from either source into the text "null", so
            // hashCode() cannot throw NullPointerException.
            try {
                // obtain the Android ID, plus the device ID
                final String androidId = "" + Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // required permissions: READ_PHONE_STATE Manifest.permission.READ_PHONE_STATE
                final String deviceId_temp = "" + ((TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE)).getDeviceId();

                // Generate a unique 128 bit from that
                UUID deviceUuid = new UUID(androidId.hashCode(),
                        ((long)deviceId_temp.hashCode() << 32) );
                deviceId = deviceUuid.toString();
                saveDeviceIdInPreferences(context, deviceId);
            }
            catch (SecurityException securityException) {
                // The exception is rethrown after logging. getHashedDeviceID does not catch it, so
                // it reaches the caller.
                Log.e(TAG, "Need READ_PHONE_STATE permission to get deviceId: " +
                        securityException.getMessage());
                // re-throw the exception
                throw securityException;
            }
        }

        return deviceId;
    }

    ////////////////
    // Public API //
    ////////////////

    /**
     * Requests a hashed version of the instance id.
     * @return the unique identifier for the app
     * @throws NoSuchAlgorithmException if cannot hash the string
     * @throws UnsupportedEncodingException if cannot encode the byte string
     */
    public static String getHashedInstanceID() throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        try {
            // Both checked exceptions are logged and then rethrown unchanged, so the declared
            // throws clause still holds.
            return AeSimpleSHA1.SHA1(getInstanceId());
        }
        // re-throw errors
        catch (NoSuchAlgorithmException noAlgorithmException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + noAlgorithmException.getMessage());
            throw noAlgorithmException;
        }
        catch (UnsupportedEncodingException encodingException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + encodingException.getMessage());
            throw encodingException;
        }

    }

    /**
     * Retrieves the identifier to be used to identify the device in a encoded form
     * @param context the Application Context
     * @return a string identifier for the application
     * @throws UnsupportedEncodingException if an error occurs during the execution of the hashing function
     * @throws NoSuchAlgorithmException if the hasing function does not exist
     */
    public static String getHashedDeviceID(Context context) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        try {

            // With no device id available this hashes "", not null.
            return AeSimpleSHA1.SHA1(getDeviceID(context));

        }
        // re-throw errors
        catch (NoSuchAlgorithmException noAlgorithmException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + noAlgorithmException.getMessage());
            throw noAlgorithmException;

        }
        catch (UnsupportedEncodingException encodingException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + encodingException.getMessage());
            throw encodingException;

        }
    }

    /**
     * Retrieves the device identifier from the preferences
     * @param context the Application Context
     * @return a string identifier for the application
     * @throws UnsupportedEncodingException if an error occurs during the execution of the hashing function
     * @throws NoSuchAlgorithmException if the hasing function does not exist
     */
    public static String getHashedDeviceIDFromPreferences(Context context) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        try {
            final String deviceId = getDeviceIdFromPreferences(context);
            // An empty stored id is treated as absent and gives null instead of a hash of "".
            if ( deviceId != null && !deviceId.isEmpty() ) {
                return AeSimpleSHA1.SHA1(deviceId);
            }
            // the device id could not be retrieved from preferences
            return null;
        }
        // re-throw errors
        catch (NoSuchAlgorithmException noAlgorithmException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + noAlgorithmException.getMessage());
            throw noAlgorithmException;
        }
        catch (UnsupportedEncodingException encodingException) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + encodingException.getMessage());
            throw encodingException;
        }
    }
}
