/*
 * Builds JSON request bodies for parking-session operations (extending, ending and listing active
 * sessions) and posts them through the inherited networking object. Each request goes to a URL
 * derived from the shared account resource plus an operation name, and the caller's callback
 * receives the outcome. Overrides of inherited methods supply environment-specific settings: the
 * service key, client identifier, key and pinning rules. A static helper turns a received response
 * into its JSON object, with distinct exceptions for transport failure, unparsable bodies and
 * server-reported failures.
 */
package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import network.ResponseReceiver;
import network.ResponseCallback;

import org.json.JSONObject;

public class SostaService extends BaseService {

    /**
     * The first constant is the resource segment shared by every request here; the other three
     * name the operation passed alongside it to urlForResource.
     */
    public static final String ACCOUNT = "Account";
    public static final String PROLUNGA_SOSTA = "ProlungaSosta";
    public static final String TERMINA_SOSTA = "FineSosta";
    public static final String SOSTE_ATTIVE = "SosteAttive";
    protected static final String SOSTA_PROD_SERVICE_KEY = "sosta.v1se";
    protected static final String SOSTA_TEST_SERVICE_KEY = "sosta.v1se.test";
    protected static final String SOSTA_STAGE_SERVICE_KEY = "sosta.v1se.test";

    public SostaService(Context context, Ambiente ambiente) {
        super(context, ambiente);
    }

    public void extendParkingTime(String tessera,
                                  String guid,
                                  String dataTermineSosta,
                                  String vettore,
                                  String rifVendita,
                                  ResponseCallback callback
    ) {
        // Capacity matches the five keys put below; the map becomes the JSON body, so these key
        // strings are the field names the server receives.
        Map<String, String> parameters = new HashMap<>(5);
        parameters.put("DataTermine", dataTermineSosta);
        parameters.put("Guid", guid);
        parameters.put("RifVendita", rifVendita);
        parameters.put("Tessera", tessera);
        parameters.put("Vettore", vettore);
        JSONObject jsonBody = new JSONObject(parameters);
        networking.post(urlForResource(ACCOUNT, PROLUNGA_SOSTA), jsonBody, callback);
    }

    public void stopParking(String tessera, String guid, String vettore, String rifVendita, ResponseCallback callback) {
        // Same body as extendParkingTime minus the end date, posted to the finish-parking
        // operation instead.
        Map<String, String> parameters = new HashMap<>(4);
        parameters.put("Guid", guid);
        parameters.put("RifVendita", rifVendita);
        parameters.put("Tessera", tessera);
        parameters.put("Vettore", vettore);
        JSONObject jsonBody = new JSONObject(parameters);
        networking.post(urlForResource(ACCOUNT, TERMINA_SOSTA), jsonBody, callback);
    }

    public void fetchSosteAttive(String tessera, ResponseCallback callback) {
        Map<String, String> parameters = new HashMap<>(1);
        parameters.put("Tessera", tessera);
        JSONObject jsonBody = new JSONObject(parameters);
        networking.post(urlForResource(ACCOUNT, SOSTE_ATTIVE), jsonBody, callback);
    }

    @Override
    public String getBaseUrl() {
        // Test and Stage share one branch through case fall-through, so both yield the test key;
        // every other environment value gets the production key.
        switch (ambiente) {
            case Test:
            case Stage:
                return SOSTA_TEST_SERVICE_KEY;
            default:
                return SOSTA_PROD_SERVICE_KEY;
        }
    }

    @Override
    public String getAppClient() {
        return "your-app-client";
    }

    @Override
    public String getMasterKey() {
        return "YOUR_MASTER_KEY";
    }

    @Override
    public CertificatePinningRule[] getCertificatePinningRules() {
        // Three rules: two cover the same wildcard host and differ only in their first pin, and
        // the final pin is common to all three.
        CertificatePinningRule[] rules = new CertificatePinningRule[3];
        rules[0] = new CertificatePinningRule("*.host-one.example",
                "sha256/ZFHXaKoVf8ebqSxXjQczaGeWTGB2R4ajwczrFoISNVY=",
                "sha256/RkhWTcfJAQN/YxOR12VkPo+PhmIoSfWd/JVkg44einY=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
        );
        rules[1] = new CertificatePinningRule("*.host-one.example",
                "sha256/V1vHaS7CJiQ3014yFILlJCOgbwLU+522IWm83T4kI1A=",
                "sha256/RkhWTcfJAQN/YxOR12VkPo+PhmIoSfWd/JVkg44einY=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
        );
        rules[2] = new CertificatePinningRule("*.host-two.example",
                "sha256/mFHsz/vwTAa7HciDA4WelxacFRtJskxPn6Njf91D9vo=",
                "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
        );
        return rules;
    }

    static public JSONObject getJsonResponseBody(ResponseReceiver aReceiver) throws SostaServiceUnparsableResponceException, SostaServiceUnsuccessfulResponseException {
        // A missing or invalid receiver yields an unsuccessful-response exception with no message,
        // before any parsing is attempted.
        if (aReceiver == null) throw new SostaServiceUnsuccessfulResponseException();
        if (aReceiver.isValid() == false) throw new SostaServiceUnsuccessfulResponseException();
        String message;
        try {
            // Any exception in this block, such as malformed JSON, a missing or non-boolean
            // "Esito", or a missing "MsgEsito" on failure, is rethrown as the unparsable exception
            // wrapping its cause.
            JSONObject jsonObject = new JSONObject(aReceiver.getResultCallback().getBody());
            // A body of {"Esito":true} is returned whole; {"Esito":false,"MsgEsito":"x"} falls
            // through with message "x".
            if (jsonObject.getBoolean("Esito")) return jsonObject;
            message = jsonObject.getString("MsgEsito");
        } catch (Exception e) {
            throw new SostaServiceUnparsableResponceException(e);
        }
        // Thrown outside the try, so the server's failure message is not caught and rewrapped as
        // an unparsable response.
        throw new SostaServiceUnsuccessfulResponseException(message);
    }
}
