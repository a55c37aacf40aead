package np.com.njs.autophotos.sf.r.m;

/**
 * The JSON body of a feedback post; the keys are the field names.
 */
public class FeedbackRequest {
    public String feedback;
    public String email;
    public String appInfo;
    public String recaptchaToken;

    public FeedbackRequest(String feedback, String email, String appInfo, String recaptchaToken) {
        this.feedback = feedback;
        this.email = email;
        this.appInfo = appInfo;
        this.recaptchaToken = recaptchaToken;
    }
}
