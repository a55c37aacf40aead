/*
 * Shows a help web page in a WebView, with a progress bar during loads, an overlay whose
 * visibility follows network availability, and a retry button that reloads the page. The
 * WebViewClient drives showLoading: onPageStarted shows the spinner, while onLoadResource and
 * onPageFinished hide it once the WebView reports progress 100. Two exact URLs are intercepted and
 * turned into intents for the store app or its system settings page instead of being loaded in the
 * page. The three view fields are set in onCreateView and read later from those callbacks.
 */
package io.calrivel.global.support;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;

public class HelpFragment extends Fragment {

    private ProgressBar progressBar;
    private ImageButton retryButton;
    private View overlayView;

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Hiding the spinner also re-evaluates the overlay, passing the network check as its hidden
     * flag. If the check throws, the overlay keeps its current state.
     */
    private void showLoading(boolean isShow) {
        ImageUtils.setVisible(progressBar, isShow);
        if (!isShow) {
            try {
                ImageUtils.setHidden(overlayView, ImageUtils.isNetworkAvailable(getContext()));
            } catch (Exception ignored) { }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fsh, container, false);

        progressBar = v.findViewById(R.id.support_help_progress);
        // Indeterminate because no percentage is shown; the bar only switches between visible and
        // hidden.
        progressBar.setIndeterminate(true);

        final WebView webView = v.findViewById(R.id.support_help_webview);

        webView.getSettings().setJavaScriptEnabled(true);
        // With LOAD_CACHE_ELSE_NETWORK, a cached copy is used whenever one exists, even if
        // expired, and the network is used only when none exists.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // onLoadResource fires for every resource, so the spinner is hidden only once
                // overall progress has reached 100.
                if (webView.getProgress() == 100) showLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webView.getProgress() == 100) {
                    showLoading(false);
                    // After showLoading sets the overlay from the network check, a finished page
                    // forces it to GONE, since the content is on screen even when it came from the
                    // cache.
                    overlayView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation, including a reload from the retry button, shows the spinner
                // again.
                showLoading(true);
            }

            // Links from the help page that open the Play Store or its app settings
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is on the whole URL string, so a store link with any path or query
                // falls through to the default branch and loads normally in the WebView.
                switch (url) {
                    case "https://play.google.com/": {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Restricted to the store package. If starting it throws,
                            // ImageUtils.openStoreListing is tried, and its failures are ignored.
                            intent.setPackage("com.android.vending");
                            HelpFragment.this.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                ImageUtils.openStoreListing(getActivity(), "");
                            } catch (Exception ignored) { }
                        }
                        // Returning true marks the URL as handled, so the WebView does not load
                        // it, whether or not an activity opened.
                        return true;
                    }
                    case "goto://external/app/googleplayinfo": {
                        try {
                            // Opens the system app-details page for the store package.
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.parse("package:com.android.vending");
                            i.setData(uri);
                            HelpFragment.this.startActivity(i);
                        } catch (Exception e) {
                            // Falls back to the general application list; unlike the first case,
                            // an exception here is not caught.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            HelpFragment.this.startActivity(intent);
                        }
                        return true;
                    }
                    default: break;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(getString(R.string.help_url));

        overlayView = v.findViewById(R.id.support_help_overlay);
        try {
            // Sets the initial overlay state from network availability before any page callback
            // arrives.
            ImageUtils.setHidden(overlayView, ImageUtils.isNetworkAvailable(getContext()));
        } catch (Exception ignored) {}

        retryButton = v.findViewById(R.id.support_help_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing is saved, so a recreated fragment loads help_url again.
        super.onSaveInstanceState(outState);
    }

}
