/*
 * Runs a two-step remote autofix. sendRequest first asks the server at the given URL for the
 * caller's remaining quota, and only when that count is positive does uploadImage send the photo
 * to the same URL. Both requests are enqueued asynchronously, so the caller learns the result only
 * through one Listener. Quota refusal, HTTP error, network failure and the upload result each go
 * to their own Listener method, and several of those methods also receive the Call and Callback
 * that produced them.
 */
package np.com.njs.autophotos.api;

import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

import np.com.njs.autophotos.server.rest.client.ApiProvider;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiClient {

    /**
     * One implementation receives the outcomes of both stages: the quota check (onNoQuota,
     * onErrorResponse, onUploadStarted) and the upload (onSuccess, onFailure), with onNetworkError
     * able to come from either.
     */
    public interface Listener {
        void onSuccess(Call<ResponseBody> call, InputStream inputStream);

        void onFailure(Call<ResponseBody> call, Callback<ResponseBody> callback, String errorMessage);

        void onNoQuota(String errorMessage);

        void onErrorResponse(Call<String> call, Callback<String> callback, String errorMessage);

        void onNetworkError(String errorMessage);

        /***
         * Called once the quota check has passed and the photo upload has been started.
         */
        void onUploadStarted(String msg, Call<ResponseBody> uploadTask);
    }

    /***
     * Uploads the photo; the resulting image stream is passed to the listener.
     */
    static Call<ResponseBody> uploadImage(String url, MultipartBody.Part photo, Listener listener) {
        // The upload reuses the URL that sendRequest used for the quota check.
        Call<ResponseBody> uploadCall = ApiProvider.get().upload(url, photo);

        uploadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Diagnostics.logError(t);
                listener.onNetworkError(t.getMessage());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The stream comes from the open response body, so onSuccess must read it
                        // itself. A successful response without a body is reported as onFailure
                        // with an empty message. So is any exception thrown while handing the
                        // stream over, including one thrown by onSuccess.
                        if (response.body() != null)
                            listener.onSuccess(call, response.body().byteStream());
                        else
                            listener.onFailure(call, this, "");
                    } catch (Exception f) {
                        Diagnostics.logError(f);
                        listener.onFailure(call, this, "");
                    }
                } else {
                    // Only HTTP 400 counts as an upload failure. Every other non-success code is
                    // reported as a network error that carries the HTTP status message.
                    if (response.code() == 400)//bad request
                        listener.onFailure(call, this, "");//generic
                    else
                        listener.onNetworkError(response.message());
                }
            }
        });

        return uploadCall;
    }

    public static Call<String> sendRequest(String url, MultipartBody.Part photo, Listener listener) {
        Call<String> quotaCall = ApiProvider.get().checkQuota(url);

        quotaCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    ImageUtils.logMessage("CODE: " + response.code() + ", body: " + response.body(), "fsdresponse");
                    try {
                        String quota = response.body();
                        // The body is expected to begin with the remaining count before a slash.
                        // "3/10" parses to 3 and starts the upload, while "0/10" goes to onNoQuota
                        // with the whole string. A null body, or text that is not an integer,
                        // throws, and the catch reports it as a network error with an empty
                        // message.
                        int quotaLeft = Integer.parseInt(quota.split("/")[0]);
                        if (quotaLeft > 0) {
                            Call<ResponseBody> uploadCall = uploadImage(url, photo, listener);
                            // The listener gets the full quota string and the upload call, which
                            // uploadImage has already enqueued by this point.
                            listener.onUploadStarted(quota, uploadCall);
                        } else {
                            listener.onNoQuota(quota);
                        }
                    } catch (Exception f) {
                        Diagnostics.logError(f);
                        listener.onNetworkError("");
                    }
                } else {
                    ImageUtils.logMessage("CODE: " + response.code() + ", body: " + response.body(), "fsdresp");
                    try {
                        // The error body is read as text only for logging. An IOException while
                        // reading it is printed, and the listener is still told through
                        // onErrorResponse.
                        ImageUtils.logMessage("CODE: " + response.code() + ", errorbody: " + response.errorBody().string(), "fstdresp");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    listener.onErrorResponse(call, this, response.message());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Diagnostics.logError(t);
                listener.onNetworkError(t.getMessage());
            }
        });


        // Returned at once, before either request has completed.
        return quotaCall;
    }
}
