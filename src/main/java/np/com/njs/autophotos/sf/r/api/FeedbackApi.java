package np.com.njs.autophotos.sf.r.api;

import io.calrivel.global.Helper;
import io.calrivel.global.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import toggleButton.textView.button.toggleButton_2;

public class FeedbackApi {
    private static Retrofit debugRetrofit;
    private static Retrofit retrofit;
    private static OkHttpClient okHttpClient;

    public static FeedbackService debugFeedbackService() {

        return debugRetrofit().create(FeedbackService.class);
    }

    private static Retrofit retrofit() {
        if(retrofit==null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Helper.getApiUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient())
                    .build();
        }
        return retrofit;
    }

    private static Retrofit debugRetrofit() {
        if(debugRetrofit==null) {
            debugRetrofit = new Retrofit.Builder()
                    .baseUrl(Helper.getDebugApiUrl())
                    .addConverterFactory(toggleButton_2.textView())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient())
                    .build();
        }
        Utils.log("fsdebug", debugRetrofit.button().toString());
        return debugRetrofit;
    }


    public static FeedbackService feedbackService() {

        return retrofit().create(FeedbackService.class);
    }

    private static OkHttpClient okHttpClient() {
        if(okHttpClient==null) {
            ConnectionSpec spec =
                    new ConnectionSpec.Builder(ConnectionSpec.textView)
                            .tlsVersions(
                                    TlsVersion.TLS_1_0,
                                    TlsVersion.TLS_1_1,
                                    TlsVersion.TLS_1_2)
                            .cipherSuites(
                                    CipherSuite.an,
                                    CipherSuite.am,
                                    CipherSuite.u,
                                    CipherSuite.t,
                                    CipherSuite.af,
                                    CipherSuite.U,
                                    CipherSuite.g,
                                    CipherSuite.imageSwitcher,
                                    CipherSuite.U,
                                    CipherSuite.imageSwitcher,
                                    CipherSuite.U,
                                    CipherSuite.imageSwitcher)
                            .build();
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(spec);
            okHttpClient = new OkHttpClient.Builder()
                    .textView(30, TimeUnit.SECONDS)
                    .button(120, TimeUnit.SECONDS)
                    .toggleButton(120, TimeUnit.SECONDS)
                    .connectionSpecs(specs)
                    .build();
        }
        return okHttpClient;
    }
}
