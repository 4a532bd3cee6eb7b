package net.velberio;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plusnetworking.Ambiente;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parking.ParkingStandIn;

/**
 * The example: runs the KeyKeeper plug-in in Cordova, and the parking client against the parking
 * stand-in, on the input given as -Dtext, -Dcard, -Dguid and -Dend, and prints each answer.
 * Run it with: mvn -B -q test -Dtest=Example -Dtext=... -Dcard=... -Dguid=... -Dend=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static final String VETTORE = "AB123CD";
    private static final String RIF_VENDITA = "RV-1";

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "hello");
        String card = System.getProperty("card", "0042");
        String guid = System.getProperty("guid", "G-1");
        String end = System.getProperty("end", "2030-01-01T12:00:00");
        Application context = RuntimeEnvironment.getApplication();

        AppHost.startFirebase(context);
        CordovaPlugin keyKeeper = AppHost.startPlugin("KeyKeeper");
        String cipherText = print("encrypt", AppHost.execute(keyKeeper, "encrypt", text));
        print("decrypt", AppHost.execute(keyKeeper, "decrypt", cipherText));
        print("decryptRecovery", AppHost.execute(keyKeeper, "decryptRecovery", cipherText));
        FirebaseApp.clearInstancesForTest();

        try (ParkingStandIn standIn = new ParkingStandIn()) {
            standIn.useAsProxy();
            standIn.openParking(card, guid, VETTORE, RIF_VENDITA,
                    LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            SostaService service = new SostaService(context, Ambiente.Test);
            print("fetchSosteAttive", callback -> service.fetchSosteAttive(card, callback));
            print("extendParkingTime", callback ->
                    service.extendParkingTime(card, guid, end, VETTORE, RIF_VENDITA, callback));
            print("fetchSosteAttive", callback -> service.fetchSosteAttive(card, callback));
            print("stopParking", callback ->
                    service.stopParking(card, guid, VETTORE, RIF_VENDITA, callback));
        }
    }

    private static String print(String action, PluginResult result) {
        String status = PluginResult.Status.values()[result.getStatus()].name();
        System.out.println(action + ": " + status + " " + result.getStrMessage());
        return result.getStrMessage();
    }

    private static void print(String call, Consumer<WaitingCallback> service) throws Exception {
        WaitingCallback callback = new WaitingCallback();
        service.accept(callback);
        String answer;
        try {
            answer = SostaService.getJsonResponseBody(callback.await()).toString();
        } catch (Exception e) {
            answer = e.toString();
        }
        System.out.println(call + ": " + answer);
    }
}
