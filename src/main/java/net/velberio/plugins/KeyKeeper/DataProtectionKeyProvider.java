package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Provides the app's data protection key: random, made once and kept in the app's private
 * shared preferences.
 */
class DataProtectionKeyProvider {

    /** The name of the shared preferences that keep the key */
    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.KeyKeeper";

    /** The key of the data protection key in those preferences */
    private static final String SHARED_PREFERENCE_KEY = SHARED_PREFERENCE_NAME + ".DataProtectionKey";

    /** The length of a new key, in bytes */
    private static final int KEY_LENGTH = 32;

    private static DataProtectionKeyProvider instance;

    /**
     * @param cordova the plug-in's host
     * @param webView the web view
     * @return the one provider of the app
     */
    static synchronized DataProtectionKeyProvider GetInstance(CordovaInterface cordova,
                                                              CordovaWebView webView) {
        if (instance == null) {
            instance = new DataProtectionKeyProvider();
        }
        return instance;
    }

    /**
     * @param context the Application context
     * @param create whether to make and keep a key when there is none yet
     * @return the key, or null when there is none and create is false
     */
    synchronized String GetDataSecurityKey(Context context, boolean create) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String key = sharedPreferences.getString(SHARED_PREFERENCE_KEY, null);
        if (key == null && create) {
            byte[] keyBytes = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(keyBytes);
            key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            sharedPreferences.edit().putString(SHARED_PREFERENCE_KEY, key).apply();
        }
        return key;
    }
}
