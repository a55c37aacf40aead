/*
 * Lets the user pick a photo size from categorised lists, search the sizes by name, or add a
 * custom one, and returns the choice to the caller. loadSizes rebuilds categories from the
 * "photo_sizes" extra through UserSizeStorage and refreshes the shared SizeListAdapter; it runs on
 * start, after recent sizes are cleared, and on every search keystroke. A chosen size may first
 * pass through a DPI dialog. applySize then copies it into the static SizeSelection, saves it to
 * the recent list and finishes with RESULT_OK. The DPI lives in a static field shared with
 * showDpiDialog and is loaded and saved through SizeUtils.
 */
package io.calrivel.sizechooser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.calrivel.global.R;

public class SnipPhotoSize extends AppCompatActivity implements SizeSelectionListener<PhotoSize> {

    /**
     * Static so that the static showDpiDialog can read and change it; every instance sees the same
     * value, which is 300 until bindViews loads the stored one.
     */
    private static int dpi = 300;

    private SearchEditTextNoGif searchEdit;
    private ExpandableListView listView;
    private Button customButton;
    private SizeListAdapter adapter;
    private List<SizeCategory> categories = new ArrayList<>();

    /**
     * When a search is typed, back first clears it, which reloads the full list through the text
     * watcher, and scrolls to the top; only an empty search lets back leave the screen.
     */
    @Override
    public void onBackPressed() {
        String searchText = searchEdit.getText().toString();
        if (searchText.length() != 0) {
            searchEdit.setText("");
            listView.smoothScrollToPosition(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called after the DPI dialog's OK button, with the DPI then held in the static field.
     */
    public interface DpiListener {
        void onDpiChanged(int dpi);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sps);

        // Show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The order matters: bindViews creates the adapter, setupListeners attaches it to the
        // list, and setupInitial loads data into it and expands groups.
        bindViews();
        setupListeners();
        setupInitial();

        scrollToFirstGroup();
    }

    private void returnResult(PhotoSize size) {
        Intent intent = new Intent();
        // The JSON copy is sent back only when the caller set this extra; a JSON error drops it,
        // but RESULT_OK is still returned.
        if (getIntent().hasExtra("Ss9dfdS")) {
            try {
                JSONObject json = size.toJson();
                String value = json.toString();
                intent.putExtra("Ss9dfdS", value);
            } catch (JSONException ignored) {}
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photosize, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_photosize_clear) {
            showClearDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupInitial() {
        try {
            // A null query loads every category.
            loadSizes(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Expand the first four categories
        expandAllGroups();

        // Check if meant to open custom size input dialog
        if (getIntent().hasExtra("aklsjdf") && getIntent().getBooleanExtra("aklsjdf", false)) {
            new SizeChooserDialog(SnipPhotoSize.this, R.string.crop_size_custom_add, dpi, false).show();
        }
    }

    private void bindViews() {
        // Loads the saved DPI here, overwriting the static value for this screen and for later
        // dialogs.
        dpi = SizeUtils.loadDpi(this);
        listView = findViewById(R.id.lvExp);
        searchEdit = findViewById(R.id.sp_search);

        // Add new custom size
        customButton = findViewById(R.id.btn_custom_photosize);

        // Setup adapter
        boolean uiForPrintOnly = false;
        try {
            // Print-only mode changes the title, hides the custom-size area and is passed on to
            // the adapter.
            uiForPrintOnly = getIntent().getBooleanExtra("asdfaoisd", false);

            if (uiForPrintOnly) {
                this.setTitle(R.string.helper_background_color);
                findViewById(R.id.custom_photosize_holder).setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}

        adapter = new SizeListAdapter(this, categories, uiForPrintOnly);
    }

    private void showClearDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.crop_size_custom)
                .setMessage(R.string.common_clear_recent)
                .setPositiveButton(
                        R.string.common_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the stored sizes are cleared, the list is reloaded so the
                                // removed entries disappear; this reload ignores any text still in
                                // the search box.
                                UserSizeStorage.clear(getApplicationContext());
                                try {
                                    loadSizes(null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.common_cancel, null)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Scrolls only when group 0 has no children, and then the target position is 1, just past that
     * empty group's header. Any exception is logged and ignored.
     */
    private void scrollToFirstGroup() {
        try {
            if (adapter.getChildrenCount(0) > 0) {
                return;
            }
            int size = adapter.getChildrenCount(0);
            listView.smoothScrollToPositionFromTop(size + 1, 0, 50);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void setupListeners() {
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The adapter's childAt maps the group and child positions to the PhotoSize shown
                // there.
                final PhotoSize size = adapter.childAt(groupPosition, childPosition);
                onSizeSelected(size);
                searchEdit.clearFocus();
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });

        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SizeChooserDialog(SnipPhotoSize.this, R.string.crop_size_custom_add, dpi, false).show();
                SizeUtils.markCustomPhotoUsed(v.getContext());
            }
        });

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            String query;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lower-cased to match the lower-cased names in
                // loadSizes; an empty result passes null and restores the full list.
                query = s.toString().trim().toLowerCase();
                try {
                    loadSizes(query.length() > 0 ? query : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                return false;
            }
        });
    }

    private void expandAllGroups() {
        // An exception from any of these calls is ignored and skips the calls after it.
        try {
            // Always expand first four categories
            listView.expandGroup(0);
            listView.expandGroup(1);
            listView.expandGroup(2);
            listView.expandGroup(3);
        } catch (Exception ignored) {}
    }

    // Show a dialog asking the user for the preferred DPI
    public static void showDpiDialog(final Activity activity, final DpiListener listener) {
        if (activity == null) {
            return;
        }
        final String[] labels = new String[]{"300 DPI", "450 DPI", "600 DPI"};
        final int[] dpis = new int[]{300, 450, 600};
        // The preselected row follows the current static dpi; any value other than 450 or 600
        // selects the 300 row.
        int index;
        if (dpi == 600) {
            index = 2;
        } else if (dpi == 450) {
            index = 1;
        } else {
            index = 0;
        }

        AlertDialog alert = new AlertDialog.Builder(activity)
            .setTitle(R.string.image_resolution)
            .setSingleChoiceItems(labels, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking a row changes and saves the DPI at once, before OK is pressed; the
                    // dialog cannot be cancelled, so OK is the only way to close it.
                    SnipPhotoSize.dpi = dpis[which];
                    SizeUtils.saveDpi(activity, SnipPhotoSize.dpi);
                }
            })
            .setCancelable(false)
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // The listener gets the static value, which is the last row picked, or the
                        // earlier DPI if no row was tapped.
                        listener.onDpiChanged(SnipPhotoSize.dpi);
                    }
                }
            })
            .create();

        try {
            alert.show();
        } catch (Exception ignored) {}
    }

    /**
     * The scaled and photo fields get the same widthFor and heightFor values. For a size stored as
     * 600 x 800 with unitIndex not 0, both pairs become 900 x 1200 at 450 DPI.
     */
    private void applySize(PhotoSize size, int dpi) {
        SizeSelection.photoName = size.name;
        SizeSelection.detail = size.detail;

        // Image size in scaled units in px
        SizeSelection.scaledWidth = size.widthFor(dpi);
        SizeSelection.scaledHeight = size.heightFor(dpi);

        SizeSelection.photoWidth = size.widthFor(dpi);
        SizeSelection.photoHeight = size.heightFor(dpi);

        SizeSelection.widthCopy = SizeSelection.photoWidth;
        SizeSelection.heightCopy = SizeSelection.photoHeight;

        // Others
        SizeSelection.ratio = size.ratio;
        SizeSelection.marginX = size.offsetX;
        SizeSelection.marginY = size.offsetY;
        SizeSelection.backgroundColor = size.backgroundColor;
        SizeSelection.widthLabel = size.widthLabel;
        SizeSelection.heightLabel = size.heightLabel;
        SizeSelection.country = size.country;
        SizeSelection.certificate = size.certificate;
        SizeSelection.selection = size;

        // Save to recently used list
        try {
            // A failure to save to the recent list is only logged, and the result is returned
            // anyway.
            JSONObject json = size.toJson();
            UserSizeStorage.save(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        returnResult(size);
    }

    @Override
    public void onSizeSelected(final PhotoSize size) {
        boolean hasDisplayExtra = getIntent().hasExtra("asDepidfaoisd");
        // Both labels must contain "px" for the size to count as pixel-sized.
        boolean isPhotoInPx = size.widthLabel.contains("px") && size.heightLabel.contains("px");
        // The "asDepidfaoisd" extra also skips the dialog, and the current static DPI is used
        // instead.
        boolean ignoreDpi = hasDisplayExtra || isPhotoInPx;

        // Skip showing DPI input for sizes with width & height in pixels unit
        if (ignoreDpi) {
            applySize(size, dpi);
            return;
        }

        showDpiDialog(this, new DpiListener() {
            @Override
            public void onDpiChanged(int dpi) {
                applySize(size, dpi);
            }
        });
    }

    /**
     * Rebuilds the categories list in place, because the adapter holds that same list, and then
     * notifies the adapter.
     */
    private void loadSizes(String query) throws JSONException {
        String extra = getIntent().getStringExtra("photo_sizes");
        JSONObject library = UserSizeStorage.withCategoryNames(SnipPhotoSize.this, extra);

        categories.clear();
        JSONArray categoryArray = library.getJSONArray("categories");
        for (int i = 0; i < categoryArray.length(); i++) {
            // While searching, only the third category is listed
            if (query != null && i != 2) {
                continue;
            }

            JSONObject categoryObject = categoryArray.getJSONObject(i);
            JSONArray sizesArray = categoryObject.getJSONArray("sizes");

            SizeCategory category = new SizeCategory();
            category.name = categoryObject.getString("name");
            category.sizes = new ArrayList<>();
            for (int j = 0; j < sizesArray.length(); j++) {
                JSONObject sizeObject = sizesArray.getJSONObject(j);
                PhotoSize size = PhotoSize.fromJson(sizeObject);
                // Matching is a substring test on the lower-cased name, so a query of "us" keeps
                // any name that contains "us".
                if (query == null || size.name.toLowerCase().contains(query)) {
                    category.sizes.add(size);
                }
            }

            // A category is added even when no size matched, so it can appear as an empty group.
            categories.add(category);
        }

        // Expand recently used and searched sizes
        int group = query == null ? 2 : 0;
        listView.expandGroup(group);
        adapter.notifyDataSetChanged();
    }

}
