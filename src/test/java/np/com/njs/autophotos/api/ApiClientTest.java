/*
 * Runs ApiClient.sendRequest against a local BackgroundRemovalServer and records which Listener
 * callbacks fire, in order. The server's two constructor numbers show up in the messages as "1/5"
 * and "0/10". The client asks for the quota with a GET and posts the upload only when quota is
 * left, as server.calls shows. run waits for the expected number of events by sleeping and idling
 * the main looper, because Retrofit's enqueued callbacks on Android arrive through the main
 * looper.
 */
package np.com.njs.autophotos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.calrivel.stubserver.BackgroundRemovalServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;

/** The quota rule of the online removal, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private BackgroundRemovalServer server;

    @After
    public void tearDown() {
        // The server is stopped even when an assertion failed, so later tests do not meet a
        // running server.
        if (server != null) server.stop();
    }

    /** Records which listener method was called, with its message. */
    static class Recorder implements ApiClient.Listener {
        /**
         * Each event is the callback's name, in some cases followed by its message, so one list
         * comparison checks both the order and the text.
         */
        final List<String> events = new ArrayList<>();

        public void onSuccess(Call<ResponseBody> call, InputStream in) {
            events.add("success");
        }

        public void onFailure(Call<ResponseBody> call, Callback<ResponseBody> cb, String msg) {
            events.add("failure:" + msg);
        }

        public void onNoQuota(String msg) {
            events.add("noquota:" + msg);
        }

        public void onErrorResponse(Call<String> call, Callback<String> cb, String msg) {
            events.add("error");
        }

        public void onNetworkError(String msg) {
            events.add("network:" + msg);
        }

        public void onUploadStarted(String msg, Call<ResponseBody> upload) {
            events.add("started:" + msg);
        }
    }

    private static MultipartBody.Part part(String name) {
        return MultipartBody.Part.createFormData(name, "x.png",
                RequestBody.create(MediaType.parse("multipart/form-data"), new byte[]{1, 2, 3}));
    }

    private static List<String> run(String url, MultipartBody.Part photo, int expected) throws InterruptedException {
        Recorder r = new Recorder();
        ApiClient.sendRequest(url, photo, r);
        // Gives up after 100 rounds of about 150 ms each and returns whatever was recorded, so a
        // missing callback shows up as an unequal list rather than a hang.
        for (int i = 0; i < 100 && r.events.size() < expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return r.events;
    }

    @Test
    public void uploadsOnlyWhileQuotaIsLeft() throws Exception {
        server = new BackgroundRemovalServer(1, 5).start(0);
        String url = server.baseUrl() + "removebg";

        // "1/5": the upload starts; the stand-in can't read the bytes and answers 400: generic failure
        assertEquals(Arrays.asList("started:1/5", "failure:"), run(url, part("photo"), 2));
        // no part named "photo" is also a bad request
        assertEquals(Arrays.asList("started:1/5", "failure:"), run(url, part("image"), 2));
        // an unknown path is an error answer to the quota check; nothing is uploaded
        assertEquals(Arrays.asList("error"), run(server.baseUrl() + "nothing", part("photo"), 1));
        // Only the two quota checks and their uploads are recorded. The request to the unknown
        // path is not among the calls.
        assertEquals(Arrays.asList("GET", "POST", "GET", "POST"), server.calls());
        // The count is still 1, so the two failed uploads did not use up the quota.
        assertEquals(1, server.remaining());
    }

    @Test
    public void noQuotaLeftIsReportedWithoutUpload() throws Exception {
        server = new BackgroundRemovalServer(0, 10).start(0);
        String url = server.baseUrl() + "removebg";
        assertEquals(Arrays.asList("noquota:0/10"), run(url, part("photo"), 1));
        // With nothing left, only the quota check was made.
        assertEquals(Arrays.asList("GET"), server.calls());
        // a server that does not answer is a network error
        server.stop();
        List<String> events = run(url, part("photo"), 1);
        // With the server stopped, the single event is a network error, whatever its message.
        assertTrue(events.toString(), events.size() == 1 && events.get(0).startsWith("network:"));
    }
}
