/*
 * Drives the autofix panel of BackgroundEditActivity from ApiClient results by writing straight to
 * the activity's fields: the uploading flag, the detail text, the action button, the progress bar
 * and the preview. Each outcome rebinds the action button. No quota makes it a purchase button,
 * errors and failures make it a retry button wired to autofixClickListener, and the start of an
 * upload disables it. A successful result is masked onto the current photo, pushed to history and
 * recorded with the AUTOFIXED flag.
 */
package np.com.njs.autophotos.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;

import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.Prefs;

import java.io.InputStream;

import np.com.njs.autophotos.api.ApiClient;
import np.com.njs.autophotos.app.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

class AutofixCallback implements ApiClient.Listener {

    final BackgroundEditActivity activity;

    AutofixCallback(BackgroundEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNoQuota(String errorMessage) {
        activity.uploading = false;
        ImageUtils.setCompoundDrawables(activity.autofixDetailText, R.drawable.ic_warning, 0, 0, 0);
        activity.autofixDetailText.setText(activity.getString(R.string.online_use_warn));
        activity.autofixDetailText.setTextColor(activity.getResources()
                .getColor(R.color.material_orange));
        ImageUtils.setCompoundDrawables(activity.autofixButton, R.drawable.ic_cart, 0, 0, 0);
        activity.autofixButton.setEnabled(true);
        activity.autofixButton.setText(R.string.online_quotabuy);
        // The action button becomes a purchase button until another outcome rebinds it to
        // autofixClickListener.
        activity.autofixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.buyQuota();
            }
        });
        activity.progressBar.hide();
    }

    /**
     * The errorMessage argument is never shown, because the text is always store_network_error.
     * The failure state appears only when the device reports a network, so an offline device gets
     * just the retry button.
     */
    @Override
    public void onErrorResponse(Call<String> call, Callback<String> callback, String errorMessage) {

        activity.uploading = false;

        activity.progressBar.hide();
        ImageUtils.setCompoundDrawables(activity.autofixDetailText, R.drawable.ic_warning, 0, 0, 0);
        activity.autofixDetailText.setTextColor(activity.getResources()
                .getColor(R.color.material_orange));
        activity.autofixDetailText.setText(R.string.store_network_error);
        ImageUtils.setCompoundDrawables(activity.autofixButton, R.drawable.ic_retry, 0, 0, 0);
        activity.autofixButton.setEnabled(true);
        activity.autofixButton.setText(R.string.common_retry);
        activity.autofixButton.setOnClickListener(activity.autofixClickListener);

        if (ImageUtils.isNetworkAvailable(activity.getApplicationContext())) {
            activity.showFailureState();
        }
    }

    @Override
    public void onNetworkError(String errorMessage) {
        activity.uploading = false;
        activity.autofixButton.setEnabled(true);
        // Reuses onErrorResponse for the text, the icon and the retry button. The string passed
        // here is ignored there.
        onErrorResponse(null, null, "" +
                activity.getString(R.string.store_network_error));
        if (ImageUtils.isNetworkAvailable(activity.getApplicationContext())) {
            activity.showFailureState();
        }
    }

    /**
     * The quota string msg is not displayed, and uploading is left unchanged. The button stays
     * disabled: onSuccess does not re-enable it, and only the no-quota, error and failure handlers
     * enable it again.
     */
    @Override
    public void onUploadStarted(String msg, Call<ResponseBody> uploadTask) {
        activity.autofixDetailText.setTextColor(activity.getResources()
                .getColor(R.color.material_green));
        activity.autofixDetailText.setText(activity.getString(R.string.online_trying));
        activity.autofixButton.setEnabled(false);
    }

    @Override
    public void onSuccess(Call<ResponseBody> call, InputStream inputStream) {
        try {
            activity.uploading = false;
            activity.progressBar.show();
            // The server result is decoded and used as a mask over the current photo. The masked
            // bitmap replaces photoBitmap before it is shown and pushed to history. Any exception
            // in these steps, including one from the UI calls, lands in the catch.
            Bitmap resultBmp = BitmapFactory.decodeStream(inputStream);
            activity.photoBitmap = BitmapUtils.maskBitmap(resultBmp, activity.photoBitmap);
            activity.previewView.setImageBitmap(activity.photoBitmap);
            activity.pushHistory(activity.tempFile, false, true);
            ImageUtils.setCompoundDrawables(activity.undoButton, R.drawable.ic_undo, 0, 0, 0);
            activity.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.undoAutofix();
                }
            });
            activity.autofixDetailText.setTextColor(activity.getResources()
                    .getColor(R.color.secondary_text));
            activity.setAutofixPanelVisibleAfterDelay(false);
            activity.showDelayedTutorial();
        } catch (Exception e) {
            activity.progressBar.hide();
            Diagnostics.logError(e);
            onFailure(null, null, activity.getString(R.string.online_failure));
            // The failure left the afx_rate topic; the success marks below are skipped.
            return;
        }
        Prefs.setFlag(activity, Prefs.Flag.AUTOFIXED);
        FirebaseMessaging.getInstance().subscribeToTopic("afx_rate");
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Callback<ResponseBody> callback, String errorMessage) {
        activity.uploading = false;
        activity.progressBar.hide();
        activity.autofixDetailText.setTextColor(activity.getResources()
                .getColor(R.color.material_orange));
        ImageUtils.setCompoundDrawables(activity.autofixDetailText, R.drawable.ic_unchecked, 0, 0, 0);
        // ApiClient passes empty messages, which fall back to the generic online_failure text.
        // onSuccess passes that same text explicitly.
        if (errorMessage != null && errorMessage.length() > 0)
            activity.autofixDetailText.setText(errorMessage);
        else
            activity.autofixDetailText.setText(R.string.online_failure);
        ImageUtils.setCompoundDrawables(activity.autofixButton, R.drawable.ic_cloud, 0, 0, 0);
        activity.autofixButton.setEnabled(true);
        activity.autofixButton.setText(R.string.common_retry);
        activity.autofixButton.setOnClickListener(activity.autofixClickListener);
        // Failure leaves the afx_rate topic that onSuccess subscribes to.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("afx_rate");
        // Runs every time here, whereas onErrorResponse runs it only when a network is available.
        activity.showFailureState();
    }

}
