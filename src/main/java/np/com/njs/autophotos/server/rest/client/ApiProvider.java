package np.com.njs.autophotos.server.rest.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * The background-removal service. Every call takes the full service URL (see
 * np.com.njs.autophotos.online.OnlineApi), so the Retrofit base URL below only completes
 * relative URLs. Answers are delivered on the main thread, since the listeners update views.
 */
public class ApiProvider {

    private static final String FALLBACK_BASE_URL = "http://localhost/";
    private static Service service;

    public interface Service {
        /** The quota left, as "left/total", e.g. "3/10". */
        @GET
        Call<String> checkQuota(@Url String url);

        /** Sends the photo as the multipart part "photo"; the reply is the cut-out image. */
        @Multipart
        @POST
        Call<ResponseBody> upload(@Url String url, @Part MultipartBody.Part photo);
    }

    public static synchronized Service get() {
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(FALLBACK_BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .client(client)
                    .build()
                    .create(Service.class);
        }
        return service;
    }
}
