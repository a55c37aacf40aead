/*
 * Runs a feedback and rating form made of four view groups (stars, rate, email, feedback):
 * hideGroups hides them all, and each click handler then fades in the next one. Star mode starts
 * on the stars group, where the sad face leads to the email group and the neutral and happy faces
 * lead to the rate group. From the rate group, "later" leads to the feedback group, and "rate"
 * opens the store listing. Both send buttons end in sendEmail, which appends device details and,
 * optionally, a StateLogger report before handing everything to ImageUtils.sendEmail.
 */
package io.calrivel.global.support;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.R;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.DeviceUtils;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.views.LoadingDialog;
import io.calrivel.sizechooser.SearchEditTextNoGif;

public class SupportFormFragment extends Fragment {

    public static final int MODE_STARS = 0;
    public static final int MODE_FEEDBACK = 1;
    /**
     * mode and showRateTitle are plain fields set only by newInstance, not stored in arguments. A
     * fragment recreated by the framework through the no-argument constructor therefore starts in
     * MODE_FEEDBACK with showRateTitle false.
     */
    protected int mode = MODE_FEEDBACK;

    // ----- LOCAL

    protected boolean showRateTitle;
    protected View starsGroup;
    protected View rateGroup;
    protected View emailGroup;
    protected View feedbackGroup;

    // ----- UI

    private SearchEditTextNoGif problemInput;
    private SearchEditTextNoGif emailInput;
    private SearchEditTextNoGif feedbackInput;
    private CheckBox emailLogsBox;
    private CheckBox feedbackLogsBox;

    /**
     * A missing InputMethodManager is skipped, and any exception is only printed.
     */
    private static void showKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SupportFormFragment newInstance(int mode, boolean showRateTitle) {
        SupportFormFragment fragment = new SupportFormFragment();
        fragment.mode = mode;
        fragment.showRateTitle = showRateTitle;
        return fragment;
    }

    protected void showStarsGroup() {
        hideGroups();
        AnimationHelper.fadeInWithDelayView(starsGroup, 500, 0);
    }

    protected void showEmailAndFeedbackGroups() {
        hideGroups();
        AnimationHelper.fadeInWithDelayView(emailGroup, 500, 0);
        AnimationHelper.fadeInWithDelayView(feedbackGroup, 500, 300);
    }

    /**
     * Each part gets a blank line before it, as in "\n\nApp: 1.2[pkg]\n\nDevice: X\n\nOS Version:
     * 33\n". If getAppVersion throws, the text stays "\nApp: " with nothing after it; if only
     * getContext fails at the package name, the version appears without the bracketed package.
     */
    public String buildDeviceInfo() {
        String appInfo = "\nApp: ";
        String deviceInfo = "\nDevice: " + DeviceUtils.getDeviceName();
        String osInfo = "\nOS Version: " + Build.VERSION.SDK_INT;
        try {
            appInfo = "\nApp: " + ImageUtils.getAppVersion(getContext());
            appInfo += "[" + getContext().getPackageName() + "]";
        } catch (Exception ignored) { }
        return "\n" + appInfo + "\n" + deviceInfo + "\n" + osInfo + "\n";
    }

    public String getRateTitle() {
        return getString(R.string.rate_title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ff, container, false);

        starsGroup = v.findViewById(R.id.support_group_stars);
        rateGroup = v.findViewById(R.id.support_group_rate);
        emailGroup = v.findViewById(R.id.support_group_email);
        feedbackGroup = v.findViewById(R.id.support_group_feedback);

        // Any mode other than MODE_STARS shows the email and feedback groups together.
        if (mode == MODE_STARS)
            showStarsGroup();
        else
            showEmailAndFeedbackGroups();

        final TextView emailHint = v.findViewById(R.id.support_feedback_emailhint);
        // The hint text is filled from the remote config value stored under the "email" key.
        String neededEmail = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("email");
        emailHint.setText(getString(R.string.support_feedback_hint, new Object[]{neededEmail}));

        final Button rateYesBtn = v.findViewById(R.id.support_button_rate);
        final Button rateNotBtn = v.findViewById(R.id.support_button_later);
        final TextView rateMessageTitle = v.findViewById(R.id.support_message_title);
        rateMessageTitle.setText(getRateTitle());
        final TextView rateFiveTitle = v.findViewById(R.id.fsf_rate_five_title);
        final Button sendEmailBtn = v.findViewById(R.id.support_button_email);
        final Button sendFeedBtn = v.findViewById(R.id.support_button_feedback);
        problemInput = v.findViewById(R.id.support_input_problem);
        emailInput = v.findViewById(R.id.support_input_email);
        feedbackInput = v.findViewById(R.id.support_input_feedback);
        emailLogsBox = v.findViewById(R.id.support_checkbox_emaillogs);
        feedbackLogsBox = v.findViewById(R.id.support_checkbox_feedbacklogs);

        final Button sadFaceButton = v.findViewById(R.id.emoji_sad);
        final Button neutralFaceButton = v.findViewById(R.id.emoji_neutral);
        final Button happyFaceButton = v.findViewById(R.id.emoji_happy);
        sadFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGroups();
                AnimationHelper.fadeInWithDelayView(emailGroup, 500, 0);
                // The input gets focus before the keyboard is requested, so the keyboard targets
                // that field.
                problemInput.requestFocus();
                showKeyboard(problemInput);
            }
        });
        neutralFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGroups();
                AnimationHelper.fadeInWithDelayView(rateGroup, 500, 0);
            }
        });
        happyFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGroups();
                AnimationHelper.fadeInWithDelayView(rateGroup, 500, 0);
            }
        });
        rateYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store opening, logging and delayed finish only happen while getActivity() is
                // non-null. It is checked again when the task runs 2000 ms later, since it can be
                // null by then.
                if (getActivity() != null) {
                    ImageUtils.openStoreListing(getActivity(), getString(R.string.error_play_store));
                    com.review.prompt.ReviewPrompt.stop(getActivity());
                    AnalyticsLogger.logEvent("rated", "yes_store");
                    // The Handler is created during a click, so the delayed finish runs on the
                    // main thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) getActivity().finish();
                        }
                    }, 2000);
                }
                // These two calls run even when getActivity() is null.
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("afx_rate");
                StateLogger.setState(getActivity(), StateLogger.StateKeys.supportContact);
            }
        });
        sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Editable gives empty problem text; otherwise the text is trimmed before
                // sending.
                String problemText = "";
                if (problemInput.getText() != null) {
                    problemText += problemInput.getText().toString().trim();
                }
                sendEmail(problemText, emailLogsBox.isChecked());
                StateLogger.setState(getActivity(), StateLogger.StateKeys.supportContact);
            }
        });
        sendFeedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is allowed, because isEmpty skips the pattern check. A null
                // Editable, however, leaves "n/a", which does not match EMAIL_ADDRESS, so the
                // error is shown and nothing is sent.
                String email = "n/a";
                if (emailInput.getText() != null)
                    email = emailInput.getText().toString();
                if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setError(getString(R.string.email_address));
                    return;
                }
                // The feedback must contain at least one non-whitespace character; otherwise an
                // error is set and sending stops.
                if (feedbackInput.getText() == null || feedbackInput.getText().toString().trim().length() <= 0) {
                    feedbackInput.setError(getString(R.string.rate_hint_suggest));
                    return;
                }
                String text = feedbackInput.getText().toString().trim();
                sendFeedback(email, text, feedbackLogsBox.isChecked());
            }
        });
        rateNotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGroups();
                AnimationHelper.fadeInWithDelayView(feedbackGroup, 500, 0);
                emailInput.requestFocus();
                showKeyboard(emailInput);
            }
        });

        // The rate title overrides the mode's starting group: all groups are hidden and the rate
        // group fades in instead.
        if (showRateTitle) {
            rateFiveTitle.setText(R.string.rate_title);
            hideGroups();
            AnimationHelper.fadeInWithDelayView(rateGroup, 10, 0);
        }
        return v;
    }

    /**
     * Every path that changes the visible group calls this first, so at most the groups faded in
     * afterwards are shown.
     */
    public void hideGroups() {
        ImageUtils.setHidden(starsGroup, true);
        ImageUtils.setHidden(rateGroup, true);
        ImageUtils.setHidden(emailGroup, true);
        ImageUtils.setHidden(feedbackGroup, true);
    }

    /**
     * The base version forwards only the text and the log flag; the email parameter is available
     * to overriding subclasses.
     */
    protected void sendFeedback(String email, String text, boolean sendLogs) {
        sendEmail(text, sendLogs);
    }

    /**
     * The wait dialog is shown and hidden within this one call, around stopping the review prompt,
     * building the text and calling ImageUtils.sendEmail. When logs is false, an empty report
     * string is passed.
     */
    protected void sendEmail(String text, boolean logs) {
        final LoadingDialog building = new LoadingDialog(getContext());
        building.setMessage(getString(R.string.common_wait));
        building.show();
        com.review.prompt.ReviewPrompt.stop(getContext());
        // Device details always follow the user's text, for example "printer jams" followed by the
        // App, Device and OS lines.
        text += buildDeviceInfo();
        String logOutput = "";
        if (logs) {
            logOutput = StateLogger.fullReport(getContext());
        }
        ImageUtils.sendEmail(getActivity(), text, logOutput);
        building.hide();
        // The analytics event is logged only while the fragment still has a context.
        if (getContext() != null) {
            AnalyticsLogger.logEvent("rated", "yes_email");
        }
    }

}
