package net.velberio;

import android.content.Context;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.FileReader;
import java.io.Reader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's part around the code, for the tests and the example: it starts Firebase with the
 * app's project options (made up, but well formed), and Cordova, as its activity would, with the
 * plug-ins that plugin.xml declares.
 */
public final class AppHost {

    public static void startFirebase(Context context) {
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0123456789abcdef")
                .setProjectId("velberio-app")
                .setApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu")
                .build());
    }

    /**
     * Starts Cordova on an activity, with the entries that Cordova reads from plugin.xml.
     * @return the plug-in of that name, made and initialised by Cordova's plug-in manager
     */
    public static CordovaPlugin startPlugin(String name) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        try (Reader pluginXml = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(pluginXml);
            parser.parse(xml);
        }
        CordovaPreferences preferences = parser.getPreferences();
        CordovaWebViewImpl webView =
                new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), preferences);
        return webView.getPluginManager().getPlugin(name);
    }

    /** A callback context that keeps the result the plug-in sends. */
    private static final class Answer extends CallbackContext {
        PluginResult result;

        Answer() {
            super("answer", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    /**
     * Runs an action of the plug-in on one text.
     * @return the plug-in's answer, or null when it refused the action
     */
    public static PluginResult execute(CordovaPlugin plugin, String action, String text)
            throws Exception {
        Answer answer = new Answer();
        if (!plugin.execute(action, new JSONArray().put(text), answer)) {
            return null;
        }
        return answer.result;
    }
}
