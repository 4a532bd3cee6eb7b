package net.velberio.plugins.KeyKeeper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The KeyKeeper Cordova plug-in: encrypts and decrypts texts with the EncryptionProvider.
 * Actions: encrypt, decrypt and decryptRecovery, each on the text in args[0].
 */
public class KeyKeeper extends CordovaPlugin {

    private EncryptionProvider encryptionProvider;

    @Override
    protected void pluginInitialize() {
        encryptionProvider = new EncryptionProvider(
                cordova.getActivity().getApplicationContext(), cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        String result;
        switch (action) {
            case "encrypt":
                result = encryptionProvider.encrypt(args.getString(0));
                break;
            case "decrypt":
                result = encryptionProvider.decrypt(args.getString(0));
                break;
            case "decryptRecovery":
                result = encryptionProvider.decryptRecovery(args.getString(0));
                break;
            default:
                return false;
        }
        if (result == null) {
            callbackContext.error(action + " failed");
        } else {
            callbackContext.success(result);
        }
        return true;
    }
}
