package np.com.njs.autophotos.sf.r.m;

/**
 * The JSON answer of the feedback endpoint, on success and in an error body.
 */
public class FeedbackResponse {
    public String message;
}
