/*
 * Provides a screen for editing a base address kept in SharedPreferences, plus a static reader for
 * that value. onCreate builds a vertical layout in code with a text field prefilled from
 * getBaseUrl. Two buttons put a fixed address into the field, and a save button writes the field's
 * text back through saveBaseUrl.
 */
package io.calrivel.global.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.calrivel.global.ScreenScale;
import io.calrivel.sizechooser.SearchEditTextNoGif;

public class BaseURLActivity extends Activity {

    public static String getBaseUrl(Context context) {
        // Reads the private "base_url_prefs" file and falls back to an empty string when nothing
        // has been saved. saveBaseUrl writes the same file and key, so both must change together.
        SharedPreferences prefs = context.getSharedPreferences("base_url_prefs", Context.MODE_PRIVATE);
        return prefs.getString("base_url", "");
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A padding of 16 passed through ScreenScale.scaleWidth, truncated to whole pixels.
        int padding = (int) ScreenScale.scaleWidth(16.0F);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER);
        setContentView(layout);

        final SearchEditTextNoGif urlEditText = new SearchEditTextNoGif(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlEditText.setLayoutParams(layoutParams);
        getIntent().getStringExtra("user_type");

        urlEditText.setText(getBaseUrl(this));

        layout.addView(urlEditText);

        Button liveButton = new Button(this);
        liveButton.setText("Live");
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fills the field; nothing is stored until SAVE is pressed.
                urlEditText.setText("https://api.example/api-v2/");
            }
        });
        layout.addView(liveButton);

        Button localButton = new Button(this);
        localButton.setText("Local");
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlEditText.setText("https://192.168.1.7:8888/photomaker-api2/public/api-v2/");
            }
        });
        layout.addView(localButton);

        Button saveButton = new Button(this);
        saveButton.setText("SAVE");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed, with no trimming or check, so an empty field saves
                // an empty value.
                String url = urlEditText.getText().toString();
                saveBaseUrl(url);
            }
        });
        layout.addView(saveButton);
    }

    public void saveBaseUrl(String baseUrl) {
        SharedPreferences prefs = getSharedPreferences("base_url_prefs", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getBaseUrl sees the new value straight away.
        prefs.edit().putString("base_url", baseUrl).apply();
        Toast.makeText(this, "Base Url saved.", Toast.LENGTH_SHORT).show();
    }
}
