/*
 * Loads the photo named by the "photo_uri" intent extra into a TextOverPhotoView and lets the user
 * edit the overlay text, its two colors and four sizes, then save the result. The radio group
 * picks which size a single seek bar and numeric field edit. Both feed applyValue, which
 * multiplies by scale before passing the value to the view. The tracking flag, true while the seek
 * bar is dragged, stops the field's watcher from applying a value the seek bar has already
 * applied. Saving passes the view's final bitmap to SaveAsDialog and finishes with RESULT_OK once
 * a file is saved.
 */
package io.calrivel.global.textoverlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.calrivel.global.R;
import io.calrivel.global.s.SaveAsDialog;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.Dialogs;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.sizechooser.SearchEditTextNoGif;

import np.ColorPickerDialog;
import np.ColorPickerListener;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TextOverlayActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private int inactiveColor;
    private int activeColor;
    private float scale = 1;

    private SeekBar sizeSeekBar;
    private LinearLayout seekBarHolder;

    SearchEditTextNoGif valueInput;

    private RadioGroup radioGroup;
    private TextOverPhotoView photoView;
    /**
     * The radio buttons that choose a size. onCheckedChanged and applyValue compare against these
     * same ids, and updateRadioButtons and onDestroy tint each one's top compound drawable.
     */
    public static final int[] controlIds =
            {
                    R.id.atop_textSize,
                    R.id.atop_paddingH,
                    R.id.atop_paddingV,
                    R.id.atop_cornerRadius
            };

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean tracking = false;

    @Override
    public void onBackPressed() {

        // Leaving needs confirmation: only the runnable passed last calls super.onBackPressed. The
        // toolbar's up arrow also ends here.
        Dialogs.showConfirm(this, getString(R.string.common_save_discard),
                getString(R.string.common_save_goback),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        TextOverlayActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // At scale 1 the ranges are 0..200 for text size, 0..400 for horizontal padding, 0..200
        // for vertical padding and 0..40 for corner radius.
        seekBarHolder.setVisibility(View.VISIBLE);
        AnimationHelper.fadeInWithDelayView(sizeSeekBar, 200L, 0L);

        if (checkedId == R.id.atop_textSize) {
            // setMax runs before setProgress so the view's value is clamped against the new
            // property's range, not the previous one. A value above the range, such as a text size
            // of 250, is shown as 200.
            sizeSeekBar.setMax((int) (200 * scale));
            sizeSeekBar.setProgress(photoView.getTextSize());
        } else if (checkedId == R.id.atop_paddingH) {
            sizeSeekBar.setMax((int) (400 * scale));
            sizeSeekBar.setProgress(photoView.getPaddingX());
        } else if (checkedId == R.id.atop_paddingV) {
            sizeSeekBar.setMax((int) (200 * scale));
            sizeSeekBar.setProgress(photoView.getPaddingY());
        } else if (checkedId == R.id.atop_cornerRadius) {
            sizeSeekBar.setMax((int) (40 * scale));
            sizeSeekBar.setProgress(photoView.getCornerRadius());
        }
        // Setting the field runs its watcher, which applies the shown value back to the view, so a
        // clamped value such as the 200 above becomes the view's new size.
        valueInput.setText(String.valueOf(sizeSeekBar.getProgress()));
        if (sizeSeekBar.getProgress() <= 0) sizeSeekBar.setProgress(0);

        updateRadioButtons();
    }

    /**
     * Opens a color picker set to the current box color, with the text color passed for preview. A
     * chosen color goes to the view and tints the clicked button's left drawable to match.
     */
    public void onClickBgColor(final View view) {
        ColorPickerDialog dialog;
        dialog = new ColorPickerDialog(this,
                null,
                photoView.getTextBgColor(),
                true,
                null,
                false, new ColorPickerListener(){
                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }

                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int selectedColor) {
                        photoView.setTextBgColor(selectedColor);
                        ((TextView) view).getCompoundDrawables()[0].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    }
                });
        dialog.withTextColor(photoView.getTextColor())
                .withTitle(getString(R.string.highlight_color))
                .show();
    }
    /**
     * With no photo the view returns null, which shows an error dialog instead of the save dialog.
     * The screen closes only when onResult reports a saved file; a cancel or unsaved result leaves
     * it open for more edits.
     */
    public void onClickSave(View view) {
        Bitmap newBitmap = photoView.getFinalBitmap();
        if(newBitmap == null) {
            try {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.error_save_failed_unexpectedly)
                        .setNegativeButton(R.string.common_ok,null).create().show();
            } catch (Throwable t) {}
            return;
        }

        SaveAsDialog imageSaver = new SaveAsDialog(this, true);
        imageSaver.open(newBitmap,
                null, ImageUtils.getIdPhotosDir(),
                new SaveAsDialog.Callback() {
                    @Override
                    public void onCancel() {}

                    @Override
                    public void onResult(boolean saved, String newFileUri) {
                        if (saved) {
                            Toast.makeText(TextOverlayActivity.this, R.string.print_saved, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });

    }

    /**
     * Works like onClickBgColor but sets the text color, with the box color passed for preview.
     */
    public void onClickTextColor(final View view) {

        ColorPickerDialog dialog;
        dialog = new ColorPickerDialog(this,
                null,
                photoView.getTextColor(),
                true,
                null,
                false, new ColorPickerListener() {
                    @Override
                    public void onCancel(ColorPickerDialog dialog) {}

                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int selectedColor) {
                        photoView.setTextColor(selectedColor);
                        ((TextView) view).getCompoundDrawables()[0].setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    }
                });
        dialog.withBackgroundColor(photoView.getTextBgColor())
                .withTitle(getString(R.string.text_color)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atop);

        setupToolbar();
        photoView = findViewById(R.id.atop_topv);
        sizeSeekBar = findViewById(R.id.atop_seek);
        seekBarHolder = findViewById(R.id.atop_seekbar_holder);
        valueInput = findViewById(R.id.atop_seek_value);

        radioGroup = findViewById(R.id.atop_radioGroup);
        // Listeners are attached before titleInput.setText below, so the default text reaches the
        // view through the title watcher.
        sizeSeekBar.setOnSeekBarChangeListener(this);
        radioGroup.setOnCheckedChangeListener(this);

        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignore edits made while the seek bar is being dragged
                if (tracking) return;

                // Non-numbers, including an empty field, throw and are ignored. For example, with
                // a max of 200, typing 250 shows the error "0 - 200" and changes nothing, while
                // 120 is applied.
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value < 0 || value > sizeSeekBar.getMax())
                        valueInput.setError("0 - " + sizeSeekBar.getMax());
                    else {
                        applyValue(radioGroup.getCheckedRadioButtonId(), value);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        final SearchEditTextNoGif titleInput = findViewById(R.id.atop_text);


        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                photoView.setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The default text is "..." with today's date on a second line, in the default locale's
        // medium date format.
        titleInput.setText(buildDefaultText());
        titleInput.setSelection(titleInput.length());

        // The first click selects only the first line, the "..." placeholder, so typing replaces
        // it and keeps the date. The listener then removes itself so later clicks place the cursor
        // normally.
        titleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = titleInput.getText().toString();
                if (text.contains("\n")) {
                    titleInput.setSelection(0, text.indexOf("\n"));
                } else {
                    titleInput.setSelection(0, titleInput.length());
                }
                titleInput.setOnClickListener(null);
            }
        });

        activeColor = androidx.core.content.ContextCompat.getColor(this, R.color.primary);
        inactiveColor = androidx.core.content.ContextCompat.getColor(this, R.color.secondary_text);

        // Needs activeColor and inactiveColor, which are set just above.
        updateRadioButtons();

        try {
            ((TextView) findViewById(R.id.atop_text_color)).getCompoundDrawables()[0].setColorFilter(photoView.getTextColor(), PorterDuff.Mode.SRC_IN);
            ((TextView) findViewById(R.id.atop_bg_color)).getCompoundDrawables()[0].setColorFilter(photoView.getTextBgColor(), PorterDuff.Mode.SRC_IN);

        } catch (Exception e) {}

        // A missing extra, a null stream, an image that won't decode or an IOException each show a
        // generic error and close the screen. The image is decoded at full size, and setBitmap
        // places and sizes the text box on a later UI pass.
        Uri uri = getIntent().getParcelableExtra("photo_uri");
        if (uri != null) {

            try {
                InputStream is = getContentResolver().openInputStream(uri);
                if (is != null) {
                    Bitmap photoBitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    if (photoBitmap != null) {
                        photoView.setBitmap(photoBitmap);
                        scale = Math.max(0, scale);
                        scale = Math.min(3, scale);
                    } else {
                        showErrorAndFinish();
                    }
                } else {
                    showErrorAndFinish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                showErrorAndFinish();
            }
        } else {
            showErrorAndFinish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears the tints set by updateRadioButtons and the color handlers, since drawables
        // loaded from one resource can share state with others made from it. The view's bitmap is
        // released before super.onDestroy.
        for (int id : controlIds)
            ((RadioButton) findViewById(id)).getCompoundDrawables()[1].clearColorFilter();
        try {
            ((TextView) findViewById(R.id.atop_text_color)).getCompoundDrawables()[0].clearColorFilter();
            ((TextView) findViewById(R.id.atop_bg_color)).getCompoundDrawables()[0].clearColorFilter();
        } catch (Exception e) {}
        photoView.releaseBitmap();
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are applied, so the setProgress call in onCheckedChanged is ignored
        // here. During a drag tracking is true, so the field update below does not make its
        // watcher apply the value a second time.
        if (!fromUser) return;

        valueInput.setText(String.valueOf(progress));
        applyValue(radioGroup.getCheckedRadioButtonId(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
    }

    private String buildDefaultText() {
        java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        java.util.Date date = Calendar.getInstance().getTime();
        return "..." + "\n" + dateFormat.format(date);
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
        finish();
    }
    private void updateRadioButtons() {
        for (int id : controlIds) {
            RadioButton radioButton = findViewById(id);
            // The checked button gets the accent color and bold text; the others get the secondary
            // color and normal text.
            int color = radioButton.isChecked() ? activeColor : inactiveColor;
            radioButton.setTextColor(color);
            radioButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            radioButton.setTypeface(color == activeColor ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Values are multiplied by scale and truncated to int. When no button is checked the id is -1,
     * which matches no branch, so nothing changes.
     */
    private void applyValue(int checkedId, int value) {
        if (checkedId == R.id.atop_textSize) {
            photoView.setTextSize((int) (value * scale));
        } else if (checkedId == R.id.atop_paddingH) {
            photoView.setPaddingX((int) (value * scale));
        } else if (checkedId == R.id.atop_paddingV) {
            photoView.setPaddingY((int) (value * scale));
        } else if (checkedId == R.id.atop_cornerRadius) {
            photoView.setCornerRadius((int) (value * scale));
        }
    }

    void setupToolbar() {
        // Returns early if the theme already supplies an action bar or the layout has no toolbar.
        // Otherwise the toolbar becomes the action bar, and its up arrow goes through
        // onBackPressed.
        if (getSupportActionBar() != null) return;
        Toolbar toolbar = findViewById(R.id.atop_toolbar);
        if (toolbar == null) return;

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextOverlayActivity.this.onBackPressed();
            }
        });
    }

}
