/*
 * Shows a settings screen as a ListView of rows built by populateItems. The click rows set the
 * saved image file type and the DPI, clear the cache and restore defaults, and one switch row is
 * bound to a boolean preference. Row data lives in the shared items list, which SettingsAdapter
 * renders. Any action that changes a row title clears that list, refills it and notifies the
 * adapter. Settings are read and written in the "OUOIUFD" preferences file, where a missing
 * boolean reads as true. onCreate creates items before populateItems and builds adapter before any
 * row can be tapped, and rebuilds depend on both existing.
 */
package io.calrivel.global.s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.calrivel.global.R;
import io.calrivel.global.utils.Dialogs;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SnipPhotoSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Rows in display order. The adapter is given this same list object, so rebuilds clear and
     * refill it in place rather than assigning a new list.
     */
    protected ArrayList<SettingsItem> items;
    public SettingsAdapter adapter;

    /**
     * Writes one boolean into the same preferences file that getPrefBoolean reads; apply() updates
     * memory at once and saves to disk asynchronously.
     */
    private static void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences("OUOIUFD", MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    @SuppressLint("StaticFieldLeak")
    private void clearCache() {
        // Asks for storage write permission first. The deletion starts only from onGranted, and a
        // denial just falls through to the library's own onDenied handling.
        com.nabinbhandari.android.permissions.Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                new com.nabinbhandari.android.permissions.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        final io.calrivel.global.views.LoadingDialog progressDialog =
                                new io.calrivel.global.views.LoadingDialog(SettingsActivity.this);
                        progressDialog.setMessage(getString(R.string.store_loading));
                        progressDialog.setCancelable(false);
                        // The non-cancelable dialog stays up until onPostExecute dismisses it on
                        // the main thread after the background work ends.
                        progressDialog.show();

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    File cacheFolder = io.calrivel.global.utils.ImageUtils.getCacheDir(SettingsActivity.this);
                                    // A missing cache folder skips both the deletion and
                                    // clearData, but onPostExecute still runs onClearDone and
                                    // shows the done message.
                                    if (cacheFolder.exists()) {
                                        io.calrivel.global.utils.ImageUtils.deleteRecursively(SettingsActivity.this, cacheFolder);
                                        io.calrivel.global.App.getInstance().clearData();
                                    }
                                } catch (IOException e) {
                                    // An IOException is only printed. The task still returns
                                    // normally, so the dialog is dismissed and success is shown as
                                    // usual.
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                progressDialog.dismiss();
                                io.calrivel.global.App.getInstance().onClearDone();
                                io.calrivel.global.utils.ImageUtils.showSnackbar(SettingsActivity.this,
                                        R.string.common_done);
                            }
                        }.execute();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        super.onDenied(context, deniedPermissions);
                    }
                });
    }

    // Clears all stored preferences and restores the default settings
    private void resetSettings() {
        // Wiping this file first leaves every switch key missing, so the initPref loop below
        // writes each switch's default afresh instead of keeping old values.
        getSharedPreferences("OUOIUFD", MODE_PRIVATE).edit().clear().apply();

        com.review.prompt.ReviewPrompt.reset(getApplicationContext());

        // Only switch items write anything, false defaults too. Click items are no switch,
        // so their null key never reaches contains().
        for (SettingsItem item : items) {
            item.initPref(this);
        }

        StateLogger.clearStates(this);
        io.calrivel.global.utils.Prefs.clear(this);

        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        getSharedPreferences("purchased", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("token_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("agewall", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("custom_size_tooltip_prefs", MODE_PRIVATE).edit().clear().apply();

        // Redraws the rows so switches show the checked values that initPref just reset.
        // The titles are rebuilt too, so the file type row shows the default again.
        items.clear();
        populateItems();
        adapter.notifyDataSetChanged();

        io.calrivel.global.utils.ImageUtils.showSnackbar(this, R.string.common_done);

        // The loop above rewrote this key with the analytics switch's default of true, so this
        // reads true and collection is re-enabled. resetAnalyticsData runs only when the read
        // gives false.
        boolean analyticsEnabled = getPrefBoolean(this, "aslkdjf");
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticsEnabled);
        if (!analyticsEnabled)
            FirebaseAnalytics.getInstance(this).resetAnalyticsData();
    }

    /**
     * Falls back to "JPEG (.jpg)" when nothing was chosen. The returned label is also the text the
     * file type row shows after its title.
     */
    public static String getFileType(Context context) {
        return context.getSharedPreferences("OUOIUFD", MODE_PRIVATE).getString("im.asifoaioj", "JPEG (.jpg)");
    }

    private void setFileType(String value) {
        getSharedPreferences("OUOIUFD", MODE_PRIVATE)
                .edit()
                .putString("im.asifoaioj", value)
                .apply();
    }

    public static boolean getPrefBoolean(Context context, String key) {
        // Missing keys read as true, so a switch key that was never written counts as enabled.
        return context.getSharedPreferences("OUOIUFD", MODE_PRIVATE).getBoolean(key, true);
    }

    /**
     * Appends to items without clearing it first, so every rebuild clears the list before calling
     * this, or rows would appear twice.
     */
    protected void populateItems() {
        String currentFileType = getFileType(this);
        items.add(new SettingsItem(getString(R.string.common_file_type) + " " + currentFileType,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String[] types = {"JPEG (.jpg)", "PNG (.png)"};
                        // Any stored value other than the PNG label maps to index 0, so both the
                        // default and an unknown string mark the first entry. With PNG stored, the
                        // list reads "JPEG (.jpg)" and "PNG (.png)  ✓".
                        int selected = getFileType(SettingsActivity.this).equals("PNG (.png)") ? 1 : 0;
                        types[selected] = types[selected] + "  ✓";

                        Dialogs.showList(SettingsActivity.this, getString(R.string.common_file_type),
                                types, new Dialogs.ChoiceListener() {
                                    @Override
                                    public void choose(int position) {
                                        // A position other than 0 or 1 saves nothing, but the rows
                                        // are still rebuilt.
                                        if (position == 0) setFileType("JPEG (.jpg)");
                                        else if (position == 1) setFileType("PNG (.png)");
                                        items.clear();
                                        populateItems();
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                }));

        int dpi = io.calrivel.sizechooser.SizeUtils.loadDpi(this);

        items.add(new SettingsItem(
                getString(R.string.image_resolution) + ": " + dpi + " DPI",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SnipPhotoSize.showDpiDialog(SettingsActivity.this, new SnipPhotoSize.DpiListener() {
                            @Override
                            public void onDpiChanged(int selectedDpi) {
                                // selectedDpi is not used here. The rebuild re-reads the DPI for
                                // the title.
                                items.clear();
                                populateItems();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }));

        items.add(new SettingsItem(getString(R.string.settings_clear_cache),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm dialog's Runnable is the only path to clearCache, so the
                        // permission prompt appears only after the user confirms.
                        Dialogs.showConfirm(SettingsActivity.this,
                                getString(R.string.settings_clear_cache),
                                getString(R.string.setting_cache_detail),
                                null, new Runnable() {
                                    @Override
                                    public void run() {
                                        clearCache();
                                    }
                                });
                    }
                }));

        items.add(new SettingsItem(getString(R.string.settings_default),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogs.showConfirm(SettingsActivity.this,
                                getString(R.string.settings_default),
                                getString(R.string.setting_default_detail),
                                null, new Runnable() {
                                    @Override
                                    public void run() {
                                        resetSettings();
                                    }
                                });
                    }
                }));

        // The only switch row: key "aslkdjf" with default true. resetSettings reads this same key
        // to turn Firebase Analytics collection on or off.
        items.add(new SettingsItem(this, getString(R.string.settings_analytics), "aslkdjf", true));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView listView = new ListView(this);
        listView.setDividerHeight(1);
        setContentView(listView);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.common_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        items = new ArrayList<>();
        // populateItems needs the list to exist. The adapter is built afterwards over that same
        // list.
        populateItems();

        // R.id.toggle_switch is the view that ArrayAdapter fills with each item's toString(), so
        // every row's switch carries the item title as its label.
        adapter = new SettingsAdapter(this, R.layout.rset,
                R.id.toggle_switch, items);

        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, and the call still falls through to super for its result.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders each SettingsItem as either a labelled switch or a clickable title, hiding the other
     * view in the same row.
     */
    public static class SettingsAdapter extends ArrayAdapter<SettingsItem> {
        private SettingsAdapter(Context context, int layout, int textViewRes, ArrayList<SettingsItem> objects) {
            super(context, layout, textViewRes, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses or inflates the row and puts the title text on the switch view
            // before the branches below pick which view is shown.
            View view = super.getView(position, convertView, parent);
            final SettingsItem item = getItem(position);
            if (item == null) return view;

            AppCompatTextView title = view.findViewById(R.id.setting_name);
            SwitchCompat toggle = view.findViewById(R.id.toggle_switch);

            // Clearing the listener before setChecked stops a recycled view's old listener from
            // firing and saving the new check state under another item's key.
            toggle.setOnCheckedChangeListener(null);

            if (item.isSwitch) {
                title.setVisibility(View.GONE);
                toggle.setVisibility(View.VISIBLE);
                toggle.setChecked(item.checked);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        item.checked = isChecked;
                        // Both the in-memory flag and the stored preference are updated, so a
                        // later redraw and a later read of the key agree.
                        saveBoolean(getContext(), item.prefKey, isChecked);
                    }
                });
            } else {
                title.setVisibility(View.VISIBLE);
                toggle.setVisibility(View.GONE);
                title.setText(item.title);
                // Taps are handled on the title view itself, with the item's own listener.
                title.setOnClickListener(item.clickListener);
            }

            return view;
        }
    }

    /**
     * One row: either a click row with a title, a listener and no key, or a switch row backed by a
     * boolean preference with a default.
     */
    public static class SettingsItem {
        private final String title;
        private final boolean isSwitch;
        private final View.OnClickListener clickListener;
        private final String prefKey;
        private final boolean defaultValue;
        /**
         * The only field that changes after construction. The adapter reads it to draw the switch
         * and writes it when the switch moves.
         */
        private boolean checked;

        public SettingsItem(String title, View.OnClickListener clickListener) {
            this.title = title;
            this.clickListener = clickListener;
            this.prefKey = null;
            this.isSwitch = false;
            this.defaultValue = false;
        }

        public SettingsItem(Context context, String title, String key, boolean defaultValue) {
            this.title = title;
            this.prefKey = key;
            this.defaultValue = defaultValue;
            this.isSwitch = true;
            this.clickListener = null;
            // initPref makes sure the key exists and sets checked to the default, and the next
            // line replaces that with the stored value, so a saved false overrides a default of
            // true.
            initPref(context);
            this.checked = getPrefBoolean(context, key);
        }

        // Stores the default value for the key if nothing has been saved yet
        private void initPref(Context context) {
            // Only a switch's default is written, never over an existing value. checked is always
            // reset to the default, which resetSettings relies on.
            if (isSwitch) {
                SharedPreferences prefs = context.getSharedPreferences("OUOIUFD", MODE_PRIVATE);
                if (!prefs.contains(prefKey)) {
                    prefs.edit().putBoolean(prefKey, defaultValue).apply();
                }
            }
            this.checked = defaultValue;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses this as the text of the switch view, so the returned value decides
            // the switch label.
            return title;
        }
    }
}
