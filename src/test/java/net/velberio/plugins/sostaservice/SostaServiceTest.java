package net.velberio.plugins.sostaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import net.velberio.BuildConfig;
import net.velberio.WaitingCallback;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parking.ParkingStandIn;

@RunWith(RobolectricTestRunner.class)
public class SostaServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ParkingStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = new ParkingStandIn();
        standIn.useAsProxy();
        standIn.openParking("0042", "G-1", "AB123CD", "RV-7", "2026-12-15T10:00:00");
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.close();
    }

    private static JSONObject list(SostaService service, String card) throws Exception {
        WaitingCallback callback = new WaitingCallback();
        service.fetchSosteAttive(card, callback);
        return SostaService.getJsonResponseBody(callback.await());
    }

    @Test
    public void extendListAndStopAParking() throws Exception {
        SostaService service = new SostaService(context, Ambiente.Test);
        WaitingCallback extended = new WaitingCallback();
        service.extendParkingTime("0042", "G-1", "2026-12-15T12:30:00", "AB123CD", "RV-7", extended);
        SostaService.getJsonResponseBody(extended.await());
        JSONArray parkings = list(service, "0042").getJSONArray("Soste");
        assertEquals("2026-12-15T12:30:00", parkings.getJSONObject(0).getString("DataTermine"));

        WaitingCallback stopped = new WaitingCallback();
        service.stopParking("0042", "G-1", "AB123CD", "RV-7", stopped);
        SostaService.getJsonResponseBody(stopped.await());
        assertEquals(0, list(service, "0042").getJSONArray("Soste").length());
    }

    @Test
    public void unknownParkingThrowsWithTheServiceMessage() throws Exception {
        WaitingCallback callback = new WaitingCallback();
        new SostaService(context, Ambiente.Test).stopParking("0042", "G-9", "AB123CD", "RV-7", callback);
        SostaServiceUnsuccessfulResponseException thrown = assertThrows(
                SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(callback.await()));
        assertEquals("Unknown parking G-9", thrown.getMessage());
    }

    @Test
    public void noValidReceiverOrNoJsonThrows() throws Exception {
        assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(null));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        WaitingCallback failed = new WaitingCallback();
        new SostaService(context, Ambiente.Test).fetchSosteAttive("0042", failed);
        assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(failed.await()));

        WaitingCallback notJson = new WaitingCallback();
        notJson.onResponse(null, new Response.Builder()
                .request(new Request.Builder().url("https://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, "<html>busy</html>")).build());
        assertThrows(SostaServiceUnparsableResponceException.class,
                () -> SostaService.getJsonResponseBody(notJson.await()));
    }

    @Test
    public void eachEnvironmentReachesItsServiceWithTheAppClient() throws Exception {
        String client = "your-app-client;" + BuildConfig.VERSION_NAME;
        for (Ambiente ambiente : new Ambiente[] {Ambiente.Test, Ambiente.Prod}) {
            assertTrue(list(new SostaService(context, ambiente), "0042").getBoolean("Esito"));
            ParkingStandIn.Received request = standIn.received.stream()
                    .filter(r -> r.head.get(0).contains("/Account/SosteAttive"))
                    .reduce((earlier, later) -> later).get();
            String key = ambiente == Ambiente.Prod ? "sosta.v1se" : "sosta.v1se.test";
            assertTrue(request.head.get(0), request.head.get(0).contains(key + "/Account/SosteAttive"));
            assertTrue(request.head.stream().anyMatch(line -> line.endsWith(": " + client)));
        }
    }

    @Test
    public void logCertificateSignaturePrintsTheHostsPins() throws Exception {
        list(new SostaService(context, Ambiente.Test), "0042");
        String host = standIn.lastHost();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            new SostaService(context, Ambiente.Test) {
                {
                    logCertificateSignature(host);
                }
            };
            for (int i = 0; i < 300 && !printed.toString().contains("pinning failure"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().contains(standIn.pin(host)));
    }
}
