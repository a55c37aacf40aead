/*
 * Sends the support form's feedback to the feedback service after passing a reCAPTCHA check
 * through SafetyNet. The protected sendFeedback override builds the body (form text, device info
 * and the order list) and asks SafetyNet for a token. On a non-empty token it calls the private
 * sendFeedback on the UI thread. That method shows a blocking loading dialog and enqueues the
 * Retrofit call. A success opens a thank-you dialog that finishes the activity when closed. A
 * failure shows a snackbar, and a non-2xx answer also hands the text to ImageUtils.sendEmail. The
 * fragment is also the Executor for the SafetyNet task listeners.
 */
package np.com.njs.autophotos.sf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.support.SupportFormFragment;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.views.LoadingDialog;

import java.io.IOException;
import java.util.concurrent.Executor;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.activities.R;
import np.com.njs.autophotos.i.PurchaseTracker;
import np.com.njs.autophotos.sf.r.api.FeedbackApi;
import np.com.njs.autophotos.sf.r.m.FeedbackRequest;
import np.com.njs.autophotos.sf.r.m.FeedbackResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackFragment extends SupportFormFragment implements Executor{

    /**
     * The SafetyNet failure listener reaches this through this fragment's own execute, which runs
     * on whatever thread finished the task, so the snackbar is posted to the UI thread. Once the
     * fragment is detached it returns without showing anything.
     */
    private void showError(final String errorMessage){
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageUtils.showSnackbar(getActivity(), errorMessage);
            }
        });
    }

    /**
     * The mode goes straight into the inherited field, not into a Bundle of arguments.
     */
    public static FeedbackFragment newInstance(int mode) {
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.mode = mode;
        return fragment;
    }

    /**
     * Turns a failed Response into text for the user. The server's JSON message field comes first.
     * If that is missing, it falls back to status code and reason, e.g. 500 with "Internal Server
     * Error" gives "Error 500: Internal Server Error". With no error body at all the text is "No
     * data received.". If reading or parsing fails, the code is joined with the exception's
     * message instead.
     */
    public static String errorMessage(Response response){
        String message;
        try {
            ResponseBody errorBody = response.errorBody();
            if(errorBody!=null){
                // An OkHttp body can be read only once, so the text is kept in data for both
                // logging and parsing.
                String data = errorBody.string();
                ImageUtils.logMessage(data, "___errorbody");
                // The null checks cover a body that parses to nothing and JSON that has no message
                // field.
                FeedbackResponse feedbackResponse = new Gson().fromJson(data, FeedbackResponse.class);
                message = feedbackResponse != null && feedbackResponse.message != null ? feedbackResponse.message
                        : "Error "+response.code()+": "+response.message();
            }else{
                message = "No data received.";
            }
            // On each path that reaches here, a thrown-and-caught exception records a stack trace
            // of where the message was built.
            try{
                //throw exception to log a stack trace
                throw new Exception("trace");
            }catch(Exception e){
                Diagnostics.logError(e);
            }
        }catch(JsonSyntaxException | IOException e){
            Diagnostics.logError(e);
            message = "Error "+response.code()+": "+e.getMessage();
        }
        return message;
    }

    /**
     * The token is the reCAPTCHA result. The rate prompt is turned off before the request goes
     * out, so it stays off even if sending fails. The dialog cannot be cancelled; only the
     * Retrofit callbacks dismiss it.
     */
    private void sendFeedback(final String feedbackData, String token, final String userEmail, final boolean sendOrdersInfo){
        if(getContext() ==null) return;
        //When feedback sent, make apprate dialog not to show again.
        getContext().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("dont_show_again", true).apply();
        final LoadingDialog progressDialog = new LoadingDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(
                getString(R.string.common_wait)
        );
        progressDialog.show();
        // Uses only the base device info, while the feedbackData built by the override already
        // carries this class's buildDeviceInfo with the order list.
        final String appInfo = super.buildDeviceInfo();

        // FeedbackApi's main Retrofit posts its callbacks through the main looper, so both
        // callbacks below may touch views directly.
        FeedbackApi.feedbackService().sendFeedback(new FeedbackRequest(feedbackData, userEmail, appInfo, token))
                .enqueue(new Callback<FeedbackResponse>(){
                    @Override
                    public void onFailure(Call<FeedbackResponse> call, Throwable t) {
                        Diagnostics.logError(t);
                        progressDialog.dismiss();
                        // A network or conversion failure shows the throwable's own message.
                        ImageUtils.showSnackbar(getActivity(), t.getMessage());
                    }

                    @Override
                    public void onResponse(Call<FeedbackResponse> call, Response<FeedbackResponse> response) {
                        try {
                            // Dismissed before the activity check, so the dialog goes away even
                            // when the screen is already gone.
                            progressDialog.dismiss();

                            FragmentActivity activity = getActivity();
                            //If activity got destroyed.
                            if (activity == null) return;

                            // A non-2xx status: the same text plus device info goes to
                            // ImageUtils.sendEmail, and the parsed error is shown as a snackbar.
                            if (!response.isSuccessful()) {
                                ImageUtils.sendEmail(getActivity(), feedbackData + appInfo, "");
                                ImageUtils.showSnackbar(activity, errorMessage(response));
                            } else {
                                String successMessage = progressDialog.getContext().getString(R.string.support_feedback_success);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // Done, back-cancel and dismiss each finish the activity, so the
                                // screen closes however the dialog ends.
                                builder.setTitle(R.string.common_thankyou).setMessage(successMessage).setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(getActivity() !=null) getActivity().finish();
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if(getActivity() !=null) getActivity().finish();
                                    }
                                });
                                // AlertDialog.Builder's dismiss listener is set only on API 17 and
                                // up; below that only the button and cancel paths finish.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if(getActivity() !=null) getActivity().finish();
                                        }
                                    });
                                }
                                // Records the rating event as having come from the form.
                                if (getContext() != null) AnalyticsLogger.logEvent("rated", "yes_form");
                                // An error from showing the dialog is swallowed, so it does not
                                // reach the outer handler.
                                try{
                                    builder.create().show();
                                }catch (Exception e){}
                            }
                        }catch(Exception e){
                            // Any other exception here is logged instead of thrown back into
                            // Retrofit's callback.
                            Diagnostics.logError(e);
                        }
                    }
                });
    }

    //return feedback with extra info.
    @Override
    public String buildDeviceInfo() {
        // Adds the order list to the base device info; the protected sendFeedback appends this to
        // the body.
        return super.buildDeviceInfo()+getOrderInfo();
    }

    @Override
    public String getRateTitle() {
        // Users who have bought something see a different rating question.
        if (IapC.hasPurchases())
            return getString(R.string.online_feedback_question);
        else
            return super.getRateTitle();
    }

    /**
     * Formats the tracked orders under a header. If formatting throws, only the header is kept.
     * The result is wrapped in newlines, e.g. "\n\nOrders:\n" + list + "\n".
     */
    public String getOrderInfo(){
        String orders = "\nOrders:\n";
        try{
            orders ="\nOrders:\n"+ PurchaseTracker.formatPurchases(
                    getContext(), IapC.getInstance().getOrders()
            );
        }catch(Exception e){}
        return "\n"+orders+"\n";
    }

    @Override
    public void execute(Runnable command) {
        // Runs each task at once on the caller's thread; the SafetyNet listeners are attached with
        // this fragment as their Executor.
        command.run();
    }
    @Override
    protected void sendFeedback(final String userEmail, String feedbackData, final boolean sendOrdersInfo){
        final StringBuilder body = new StringBuilder(feedbackData);
        body.append(buildDeviceInfo());

        final FragmentActivity activity = getActivity();
        if(activity == null) return;
        SafetyNet.getClient(activity).verifyWithRecaptcha(RemoteConfigValues.getRecaptcha())
                .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(final SafetyNetApi.RecaptchaTokenResponse response) {
                        final String token = response.getTokenResult();
                        // The answer can come after the user has left the screen.
                        if (getActivity() == null) return;
                        // An empty token sends nothing and shows nothing.
                        if (!token.isEmpty()) {
                            //send on the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The private overload takes the text before the email, the
                                    // reverse of this method's order.
                                    sendFeedback(body.toString(), token, userEmail, sendOrdersInfo);
                                }
                            });
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (getActivity() == null) return;
                        // Any reCAPTCHA failure shows the generic error text.
                        showError(getString(R.string.common_error));
                    }
                });
    }
}
