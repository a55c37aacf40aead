/*
 * Lets the user pick a paper size for printing and returns it to the calling activity. onCreate
 * reads the DPI, binds the views, loads the paper list from the "default_sizes" extra through
 * UserSizeStorage and fills the list. readIntent must run before populateList, because it sets
 * papers, photoSize and the copy-count formats. When the photo size is known, each paper gets a
 * text saying how many copies fit. Choosing a row stores the result in SizeSelection and finishes
 * with RESULT_OK, while back and up finish with RESULT_CANCELED.
 */
package io.calrivel.sizechooser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.calrivel.global.R;

public class SnipPaperSize extends AppCompatActivity implements SizeSelectionListener<PaperSize> {

    RecyclerView recyclerView;
    View hintWrapper;
    private Button customButton;
    private JSONArray papers;
    /**
     * Pixels per inch used to scale paper sizes; it is 300 when the caller gives no "photo_dpi".
     */
    private int dpi;
    /**
     * Fallback formats; readIntent replaces both with localised strings before populateList uses
     * them.
     */
    String singleFormat = "%d";
    String rangeFormat = "%d - %d";
    /**
     * {-1, -1} means the photo size is unknown. With that value, populateList leaves every
     * copiesText unset.
     */
    int[] photoSize = {-1, -1};

    @Override
    public void onBackPressed() {
        // Dismiss
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.spr);

        // Show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The custom button set up in bindViews passes this value to SizeChooserDialog when it is
        // clicked.
        dpi = getIntent().getIntExtra("photo_dpi", 300);
        bindViews();
        readIntent();
        populateList();
    }

    /**
     * The JSON copy of the size is added only when the caller asked for it with the
     * "return_raw_json" extra. If the conversion fails, RESULT_OK is still returned, just without
     * the JSON.
     */
    private void returnResult(PaperSize size) {
        Intent intent = new Intent();
        String returnRawJson = "return_raw_json";
        if (getIntent().hasExtra(returnRawJson)) {
            try {
                JSONObject json = PaperSize.toJson(size);
                String value = json.toString();
                intent.putExtra(returnRawJson, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_printsize, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.printsize_list);
        hintWrapper = findViewById(R.id.printsize_hint_wrapper);

        // Add new custom size
        customButton = findViewById(R.id.printsize_btn_custom);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SizeChooserDialog(SnipPaperSize.this, R.string.crop_size_custom_add, dpi, true).show();
                SizeUtils.markCustomPaperUsed(v.getContext());
            }
        });
    }

    private void readIntent() {
        // Get string library
        String extra = getIntent().getStringExtra("default_sizes");
        JSONObject library = UserSizeStorage.withCategoryNames(SnipPaperSize.this, extra);
        try {
            // If the library has no "papers" array, the error is only logged and papers keeps its
            // earlier value.
            papers = library.getJSONArray("papers");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Photo size
        String photoWidthHeight = "photo_width_height";
        boolean hasExtra = getIntent().hasExtra(photoWidthHeight);
        // Without the extra the size stays {-1, -1}, which turns off the copy counts in
        // populateList.
        int[] size = new int[]{-1, -1};
        if (hasExtra) {
            size = getIntent().getIntArrayExtra(photoWidthHeight);
        }
        photoSize = size;

        singleFormat = getString(R.string.print_num_copies);
        rangeFormat = getString(R.string.print_num_copies_2);
    }

    /**
     * Builds PaperSize objects from papers, fills copiesText when photoSize is known, and installs
     * a new adapter and layout manager on the list.
     */
    private void populateList() {
        ArrayList<PaperSize> sizes = PaperSize.fromJsonArray(papers);

        for (PaperSize size : sizes) {
            if (photoSize[0] == -1 || photoSize[1] == -1) {
                continue;
            }

            int pixWidth = photoSize[0], pixHeight = photoSize[1];
            int paperWidth = size.scaledWidth(dpi), paperHeight = size.scaledHeight(dpi);
            // The photo's pixel size is compared with the paper scaled to dpi; range[0] and
            // range[1] become the low and high ends of the copies text.
            int[] range = SizeUtils.minMaxCounts(pixWidth, pixHeight, paperWidth, paperHeight);

            // If the fit is exact, show a single number
            if (range[0] == range[1]) {
                // Equal ends, such as {4, 4}, print one number with singleFormat; {4, 6} prints
                // both numbers with rangeFormat.
                size.copiesText = String.format(Locale.getDefault(), singleFormat, range[0]);
            } else {
                size.copiesText = String.format(Locale.getDefault(), rangeFormat, range[0], range[1]);
            }
        }

        PaperSizeAdapter adapter;
        adapter = new PaperSizeAdapter(SnipPaperSize.this, R.layout.rpr, sizes, SnipPaperSize.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void toggleHint() {
        // Flipping the visibility also rebuilds the options menu through invalidateOptionsMenu.
        hintWrapper.setVisibility(hintWrapper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_prinsize_help) {
            toggleHint();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSizeSelected(PaperSize size) {
        // SizeSelection is static shared state that is read after this activity finishes; it
        // receives the paper in pixels at the current DPI along with the chosen object.
        SizeSelection.widthPx = size.scaledWidth(dpi);
        SizeSelection.heightPx = size.scaledHeight(dpi);
        SizeSelection.paperName = size.name;
        SizeSelection.selection = size;

        returnResult(size);
    }

}
