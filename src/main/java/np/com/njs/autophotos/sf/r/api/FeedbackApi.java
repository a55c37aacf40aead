/*
 * Builds and caches the Retrofit clients for the feedback service. The main one uses
 * App.getBaseUrl with a Gson converter and delivers callbacks through the main looper. The debug
 * one takes its base URL from BaseURLActivity and puts a scalars converter ahead of Gson. Both
 * share one OkHttpClient with fixed TLS specs, cleartext allowed, and long timeouts. Each field
 * stays null until its first use builds it.
 */
package np.com.njs.autophotos.sf.r.api;

import io.calrivel.global.App;
import io.calrivel.global.utils.BaseURLActivity;
import io.calrivel.global.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FeedbackApi {
    /**
     * Built once on the first debugRetrofit call, then reused.
     */
    private static Retrofit debugRetrofit;
    /**
     * Built once on the first feedbackService call; the base URL read then stays for the life of
     * the process.
     */
    private static Retrofit retrofit;
    private static OkHttpClient okHttpClient;

    /**
     * Each call makes a new service proxy over the cached debug Retrofit.
     */
    public static FeedbackService debugFeedbackService() {

        return debugRetrofit().create(FeedbackService.class);
    }

    /**
     * App.getBaseUrl is read only when the instance is first built, so a later change to it does
     * not reach this client.
     */
    private static Retrofit retrofit() {
        if(retrofit==null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(App.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    // answers on the main thread, as Retrofit gives them on a device
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .client(okHttpClient())
                    .build();
        }
        return retrofit;
    }

    /**
     * Retrofit tries converters in the order they are added, so String bodies go as plain text and
     * other types through Gson. The base URL is logged on every call, including when the cached
     * instance is returned.
     */
    private static Retrofit debugRetrofit() {
        if(debugRetrofit==null) {
            debugRetrofit = new Retrofit.Builder()
                    .baseUrl(BaseURLActivity.getBaseUrl(App.getInstance()))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient())
                    .build();
        }
        ImageUtils.logMessage(debugRetrofit.baseUrl().toString(), "fsdebug");
        return debugRetrofit;
    }


    /**
     * Each call makes a new service proxy over the cached main Retrofit.
     */
    public static FeedbackService feedbackService() {

        return retrofit().create(FeedbackService.class);
    }

    /**
     * Shared by both Retrofit instances. The secure spec starts from MODERN_TLS but limits it to
     * TLS 1.0 to 1.2 and the listed cipher suites. Connects time out after 30 seconds; reads and
     * writes after 120.
     */
    private static OkHttpClient okHttpClient() {
        if(okHttpClient==null) {
            ConnectionSpec spec =
                    new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(
                                    TlsVersion.TLS_1_0,
                                    TlsVersion.TLS_1_1,
                                    TlsVersion.TLS_1_2)
                            .cipherSuites(
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA)
                            .build();
            // The TLS spec is listed first, with cleartext next to it.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(spec);
            // Plain http too, for an API base URL that is not https.
            specs.add(ConnectionSpec.CLEARTEXT);
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .connectionSpecs(specs)
                    .build();
        }
        return okHttpClient;
    }
}
