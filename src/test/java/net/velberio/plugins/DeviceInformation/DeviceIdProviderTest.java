package net.velberio.plugins.DeviceInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.firebase.FirebaseApp;

import net.velberio.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    private static final String SHA1_OF_EMPTY = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startFirebase() {
        AppHost.startFirebase(context);
    }

    @After
    public void restore() {
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void hashedInstanceIdIsStable() throws Exception {
        String id = DeviceIdProvider.getHashedInstanceID();
        assertTrue(id, id.matches("[0-9a-f]{40}"));
        assertEquals(id, DeviceIdProvider.getHashedInstanceID());
    }

    @Test
    public void hashedDeviceIdNeedsOldSdkAndPermission() throws Exception {
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals(SHA1_OF_EMPTY, DeviceIdProvider.getHashedDeviceID(context));
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(SHA1_OF_EMPTY, DeviceIdProvider.getHashedDeviceID(context));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String first = DeviceIdProvider.getHashedDeviceID(context);
        assertNotEquals(SHA1_OF_EMPTY, first);
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        assertNotEquals(first, DeviceIdProvider.getHashedDeviceID(context));
    }

    @Test
    public void nothingKeptGivesNoHashFromPreferences() throws Exception {
        assertNull(DeviceIdProvider.getHashedDeviceIDFromPreferences(context));
    }
}
