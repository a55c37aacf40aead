package io.calrivel.global.s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.views.LinkButton;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sa);

		// actionbar back navigation
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme provides no action bar, so the up arrow
		// is enabled only when one exists.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// The year is read each time the screen is created and passed as the format argument of
		// app_copyright, so the line stays current without a new build.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		((TextView)findViewById(R.id.about_version)).setText(ImageUtils.getAppVersion(this));
		((TextView)findViewById(R.id.about_copyright)).setText(getString(R.string.app_copyright, year));
		findViewById(R.id.about_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUtils.openStoreListing(AboutActivity.this, getString(R.string.error_play_store));
			}
		});
		addLinks(findViewById(R.id.about_items_holder));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow is handled as a back press rather than navigating to a declared parent.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	protected void openWebView(int title, String url) {
		Intent i = new Intent(AboutActivity.this, WebViewActivity.class);
		i.putExtra(WebViewActivity.EXTRA_URL, url);
		i.putExtra(WebViewActivity.EXTRA_TITLE, getString(title));
		startActivity(i);
	}

	/**
	 * Buttons are appended after whatever the holder already contains, in the order terms,
	 * licenses, privacy; the tags set here are the keys onClick compares against.
	 */
	protected void addLinks(LinearLayout linearLayout) {

		LinkButton textTOS = new LinkButton(this);
		textTOS.setText(getString(R.string.common_tos));
		textTOS.setTag("tos");
		textTOS.setOnClickListener(this);
		linearLayout.addView(textTOS);

		LinkButton licenses = new LinkButton(this);
		licenses.setText(getString(R.string.common_licenses));
		licenses.setTag("licenses");
		licenses.setOnClickListener(this);
		linearLayout.addView(licenses);

		LinkButton privacy = new LinkButton(this);
		privacy.setText(getString(R.string.common_privacy));
		privacy.setTag("privacy");
		privacy.setOnClickListener(this);
		linearLayout.addView(privacy);
	}

	@Override
	public void onClick(View v) {

		// A view with any other tag, or none, falls through every branch and does nothing.
		Object tag = v.getTag();
		// Licenses open in the in-app WebViewActivity, while terms and privacy go through
		// ImageUtils.openUrl.
		if ("licenses".equals(tag))
			openWebView(R.string.common_licenses, getString(R.string.licenses_url));
		else if ("tos".equals(tag))
			ImageUtils.openUrl(this, getString(R.string.terms_url));
		else if ("privacy".equals(tag))
			ImageUtils.openUrl(this, getString(R.string.privacy_url));
	}
}
