package np.com.njs.autophotos.sf.r.api;

import np.com.njs.autophotos.sf.r.m.FeedbackRequest;
import np.com.njs.autophotos.sf.r.m.FeedbackResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The feedback endpoint, relative to the API base URL.
 */
public interface FeedbackService {

    @POST("feedback")
    Call<FeedbackResponse> sendFeedback(@Body FeedbackRequest request);
}
