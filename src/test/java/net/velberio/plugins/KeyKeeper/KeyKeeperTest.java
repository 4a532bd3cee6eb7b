package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.AppHost;
import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private CordovaPlugin keyKeeper;

    @Before
    public void startHost() throws Exception {
        AppHost.startFirebase(context);
        keyKeeper = AppHost.startPlugin("KeyKeeper");
    }

    @After
    public void restore() {
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private String answer(String action, String text) throws Exception {
        PluginResult result = AppHost.execute(keyKeeper, action, text);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        for (String text : new String[] {"tessera 0042", "Grüße, città"}) {
            String cipherText = answer("encrypt", text);
            assertNotEquals(text, cipherText);
            assertEquals(text, answer("decrypt", cipherText));
        }
    }

    @Test
    public void foreignCipherTextFailsAndUnknownActionIsRefused() throws Exception {
        String foreign = Base64.encodeToString(new byte[32], Base64.DEFAULT);
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                AppHost.execute(keyKeeper, "decrypt", foreign).getStatus());
        assertNull(AppHost.execute(keyKeeper, "sign", "text"));
    }

    @Test
    public void recoveryReadsTheDeviceIdThenTheKeptOne() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // The older version's key: data protection key + hashed device id.
        String olderKey = DataProtectionKeyProvider.GetInstance(null, null)
                .GetDataSecurityKey(context, true) + DeviceIdProvider.getHashedDeviceID(context);
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-1")
                .digest(olderKey.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        String older = Base64.encodeToString(
                cipher.doFinal("saved card".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        assertEquals("saved card", answer("decryptRecovery", older));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("saved card", answer("decryptRecovery", older));

        context.getSharedPreferences("net.velberio.plugins.DeviceInformation", Context.MODE_PRIVATE)
                .edit().clear().commit();
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                AppHost.execute(keyKeeper, "decryptRecovery", older).getStatus());
    }
}
