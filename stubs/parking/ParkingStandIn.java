// Stand-in for the parking service, which can't be had here. It is an HTTPS proxy on 127.0.0.1:
// it answers CONNECT, then speaks TLS as whatever host the client asked for, with a certificate
// made for that host and signed by a CA made at start (written to a PKCS12 trust store). Behind
// it stands the parking service itself: it keeps the active parkings of each card and answers
// Account/ProlungaSosta, Account/FineSosta and Account/SosteAttive in HTTP/1.1 with JSON.
package parking;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import okhttp3.CertificatePinner;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingStandIn implements Closeable {

    private static final String TRUST_STORE_PASSWORD = "parking";

    /** A request that the service received: its request line and header lines, and its body. */
    public static final class Received {
        public final List<String> head;
        public final String body;

        Received(List<String> head, String body) {
            this.head = head;
            this.body = body;
        }
    }

    /** The requests received, oldest first. */
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private final HeldCertificate authority =
            new HeldCertificate.Builder().certificateAuthority(0).build();
    private final Map<String, HeldCertificate> certificates = new HashMap<>();
    private String lastHost;
    /** Card -> parking Guid -> parking. */
    private final Map<String, Map<String, JSONObject>> parkings = new LinkedHashMap<>();
    private final ServerSocket server;
    private final File trustStore;

    public ParkingStandIn() throws Exception {
        trustStore = File.createTempFile("parking-ca", ".p12");
        trustStore.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", authority.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Points this JVM's HTTPS proxy and trust store at the stand-in. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
    }

    /** Begins a parking for the card, as the service's own sale would. */
    public synchronized void openParking(String card, String guid, String vettore,
                                         String rifVendita, String end) throws JSONException {
        JSONObject parking = new JSONObject().put("Guid", guid).put("Vettore", vettore)
                .put("RifVendita", rifVendita).put("DataTermine", end);
        parkings.computeIfAbsent(card, c -> new LinkedHashMap<>()).put(guid, parking);
    }

    /** The host that the client last asked to reach. */
    public synchronized String lastHost() {
        return lastHost;
    }

    /** The pin of the certificate that the stand-in shows for the host. */
    public synchronized String pin(String host) {
        return CertificatePinner.pin(certificates.get(host).certificate());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private synchronized HandshakeCertificates certificatesFor(String host) {
        lastHost = host;
        HeldCertificate certificate = certificates.computeIfAbsent(host, name ->
                new HeldCertificate.Builder().addSubjectAlternativeName(name)
                        .signedBy(authority).build());
        return new HandshakeCertificates.Builder()
                .heldCertificate(certificate, authority.certificate()).build();
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            List<String> connect = readHead(plain.getInputStream());
            String authority = connect.get(0).split(" ")[1];
            String host = authority.substring(0, authority.lastIndexOf(':'));
            // Unlike a real CONNECT proxy, which opens a connection to the named host and then
            // relays bytes both ways, this one never reaches that host: after the 200 it takes the
            // TLS handshake itself on the same socket, so every request the client sends ends
            // here.
            plain.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) certificatesFor(host).sslSocketFactory()
                    .createSocket(plain, host, plain.getPort(), true);
            tls.setUseClientMode(false);
            InputStream in = tls.getInputStream();
            for (List<String> head = readHead(in); !head.isEmpty(); head = readHead(in)) {
                int length = 0;
                for (String line : head) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                for (int read = 0, n = 0; read < length; read += n) {
                    if ((n = in.read(body, read, length - read)) < 0) {
                        return;
                    }
                }
                String text = new String(body, StandardCharsets.UTF_8);
                received.add(new Received(head, text));
                respond(tls.getOutputStream(), head.get(0).split(" ")[1], text);
            }
        } catch (IOException | RuntimeException ended) {
            // the client went away, or closed the connection
        }
    }

    private void respond(OutputStream out, String target, String body) throws IOException {
        String status = "200 OK";
        String answer;
        try {
            answer = answer(target, new JSONObject(body)).toString();
        } catch (JSONException e) {
            status = "400 Bad Request";
            answer = e.getMessage();
        }
        if (answer == null) {
            status = "404 Not Found";
            answer = target + " not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** The service's answer to a request, or null for a target it doesn't serve. */
    synchronized JSONObject answer(String target, JSONObject request) throws JSONException {
        String[] needed;
        if (target.endsWith("Account/SosteAttive")) {
            needed = new String[] {"Tessera"};
        } else if (target.endsWith("Account/ProlungaSosta")) {
            needed = new String[] {"Tessera", "Guid", "DataTermine"};
        } else if (target.endsWith("Account/FineSosta")) {
            needed = new String[] {"Tessera", "Guid"};
        } else {
            return null;
        }
        for (String field : needed) {
            if (request.optString(field).isEmpty()) {
                return failure("Missing field " + field);
            }
        }
        Map<String, JSONObject> ofCard = parkings.get(request.getString("Tessera"));
        if (ofCard == null) {
            return failure("Unknown card " + request.getString("Tessera"));
        }
        JSONObject done = new JSONObject().put("Esito", true);
        if (needed.length == 1) {
            return done.put("Soste", new JSONArray(ofCard.values()));
        }
        JSONObject parking = ofCard.get(request.getString("Guid"));
        if (parking == null) {
            return failure("Unknown parking " + request.getString("Guid"));
        }
        if (needed.length == 3) {
            parking.put("DataTermine", request.getString("DataTermine"));
        } else {
            ofCard.remove(request.getString("Guid"));
        }
        return done.put("Sosta", parking);
    }

    private static JSONObject failure(String why) throws JSONException {
        return new JSONObject().put("Esito", false).put("MsgEsito", why);
    }

    /** Reads a request line and its header lines, up to the empty line; none at the end. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b == '\n') {
                String text = line.toString("ISO-8859-1").trim();
                if (text.isEmpty()) {
                    return lines;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return lines;
    }
}
