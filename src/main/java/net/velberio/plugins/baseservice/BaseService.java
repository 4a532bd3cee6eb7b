package net.velberio.plugins.baseservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * BaseService, extends to produce new Service classes in which a new Plusnetworking is instantiated
 */
public abstract class BaseService {

    /** the Application context */
    protected Context context;

    protected PlusNetworking networking;

    /** The target environment for the service */
    protected Ambiente ambiente;

    // Required implementation for each subclass

    /**
     * Gets the App Client string to be used for the http agent
     * @return the AppClient UID of the application
     */
    protected abstract String getAppClient();

    /**
     * Gets the master key
     * @return the web service master key
     */
    protected abstract String getMasterKey();

    /**
     * Gets the certificate pinning rules.
     * @return an array containing the list of certificate pinning rules to be used
     * by PlusNetworking
     */
    protected abstract CertificatePinningRule[] getCertificatePinningRules();

    /**
     * Get the base url to be used with the networking
     * @return the base url of the web services
     */
    protected abstract String getBaseUrl();

    /**
     * Hidden so that every subclass must go through the (Context, Ambiente) constructor.
     */
    private BaseService() {}

    /**
     * The abstract getters are called here, before subclass field initializers run. Overrides must
     * not read the subclass's own instance fields. context and ambiente are assigned first so
     * overrides can use them.
     */
    public BaseService(Context context, Ambiente ambiente) {
        this.context = context;
        this.ambiente = ambiente;

        // network initialization
        final CertificatePinningRule[] certificatePinningRules =
                getCertificatePinningRules();

        // create agent with AppClient
        // get the name of the version
        String appVersion = getVersionName();
        // For example, "MyClient;1.2.3". If the version lookup fails this becomes "MyClient;".
        String client = getAppClient() + ";" + appVersion;

        // Initialize common networking
        networking = new PlusNetworking(
                getMasterKey(),
                client,
                ambiente,
                certificatePinningRules
        );
    }

    /**
     * Returns the current version name to be used as the user agent
     * @return the AppClient VersionName
     */
    protected String getVersionName() {
        String versionName;
        try
        {
            // This only works when BuildConfig sits in the Java package equal to the application's
            // package name. Otherwise the catch yields "".
            Class tmp = Class.forName(context.getPackageName() + ".BuildConfig");
            // VERSION_NAME is static, so the argument passed to get() is ignored.
            versionName = (String) tmp.getDeclaredField("VERSION_NAME").get(tmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            versionName = "";
        }

        return versionName;
    }

    /**
     * Tries an HTTPS connection to the host pinned to a placeholder signature and prints
     * the resulting exception, to find out the certificate signatures of the host.
     * Meant to be used only during testing.
     */
    @SuppressLint("StaticFieldLeak")
    protected void logCertificateSignature(final String hostName) {

        // Runs on a background thread because Android rejects network calls on the main thread.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                            .add(hostName, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                            .build();
                    new OkHttpClient.Builder().certificatePinner(certificatePinner)
                            .build()
                            .newCall(new Request.Builder()
                                    .url("https://" + hostName).build())
                            .execute();


                } catch (Exception e) {
                    // This stack trace is the method's output; the host's signatures are expected
                    // to appear in it.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    // ALL NETWORKING SPECIFIC METHODS

    /**
     * Generates the url for a specific resource. Returns the string as SCHEME://DOMAIN/res1/res2/.../resN
     *
     * @param val array of resource items
     * @return an URL string
     */
    protected String urlForResource(String ...val) {
        String availibilityURL = this.getBaseUrl();
        for (String key : val) {
            availibilityURL = availibilityURL.concat("/").concat(key);
        }
        return availibilityURL;
    }
}
