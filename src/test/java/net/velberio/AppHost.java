package net.velberio;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * The app's part around the code, for the tests and the example: it starts Firebase with the
 * app's project options (made up, but well formed).
 */
public final class AppHost {

    public static void startFirebase(Context context) {
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0123456789abcdef")
                .setProjectId("velberio-app")
                .setApiKey("AIzaSyA-0123456789abcdefghijklmnopqrstu")
                .build());
    }
}
