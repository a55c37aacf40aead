/*
 * Shows a dialog where the user types a custom width and height, picks a unit and, outside print
 * mode, a head scale, then hands a validated size back to the activity that opened it. The
 * constructor only inflates views and loads four per-unit resource arrays. show() sets the default
 * name and wires every listener, so compute() only runs after show(). Each edit, unit change or
 * slider move calls computeSafely(false), which checks the range, rebuilds the name, refreshes the
 * info text and resizes the preview. The done button calls computeSafely(true) and, on success,
 * delivers the stored PhotoSize or PaperSize and dismisses the dialog.
 */
package io.calrivel.sizechooser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.util.Locale;

import io.calrivel.global.R;

public class SizeChooserDialog extends AlertDialog {

    /**
     * ratios and units, like maxValues and minValues, are each read at the unit spinner's selected
     * position, so every array needs an entry for each spinner item; otherwise the lookup throws
     * and computeSafely reports failure.
     */
    private final String[] ratios, units;
    private final int[] maxValues;
    /**
     * Minimums are strings parsed as doubles, so they may be fractional, while maximums are whole
     * numbers.
     */
    private final String[] minValues;
    LinearLayout previewContainer;
    /**
     * Cached from the container's inflated layout params on first use; every resize scales from
     * these rather than from the last resized params, so widths don't compound.
     */
    LinearLayout.LayoutParams previewParams;
    ImageView previewHead;
    RelativeLayout headContainer;
    private String defaultName;
    // The name this dialog last wrote into the name field, which is no user input.
    private String generatedName;
    private String headerPrefix;
    /**
     * Last results built by a successful compute(); the done button reads them right after
     * recomputing in apply mode.
     */
    private PhotoSize photoSizeResult;
    private PaperSize paperSizeResult;
    private int dpi;
    private SizeSelectionListener callback;
    private SearchEditTextNoGif widthInput, heightInput, nameInput;
    private Spinner unitSpinner;
    private TextView sizeInfo, unitLabel, headInfo;
    private SeekBar scaleSeekBar;
    private boolean printMode;

    <T extends Activity & SizeSelectionListener> SizeChooserDialog(T context, int title, int dpi, boolean printMode) {
        super(context);
        setTitle(title);
        this.dpi = dpi;
        this.callback = context;
        this.printMode = printMode;

        LayoutInflater factory = context.getLayoutInflater();
        View rootView = factory.inflate(R.layout.dcs, null, false);

        widthInput = rootView.findViewById(R.id.input_custom_width);
        heightInput = rootView.findViewById(R.id.input_custom_height);
        nameInput = rootView.findViewById(R.id.input_custom_label);
        unitSpinner = rootView.findViewById(R.id.input_unit);
        previewContainer = rootView.findViewById(R.id.custom_preview_container);
        previewHead = rootView.findViewById(R.id.custom_preview_head);
        unitLabel = rootView.findViewById(R.id.custom_unit_label);
        headContainer = rootView.findViewById(R.id.custom_head_container);
        scaleSeekBar = rootView.findViewById(R.id.input_custom_head);
        headInfo = rootView.findViewById(R.id.custom_size_head_info);
        sizeInfo = rootView.findViewById(R.id.custom_size_info_text);

        // Kept invisible, still taking space, until a valid size produces text for it.
        sizeInfo.setVisibility(View.INVISIBLE);

        setView(rootView);
        ratios = context.getResources().getStringArray(R.array.size_ratios);
        units = context.getResources().getStringArray(R.array.size_units_sm);
        maxValues = context.getResources().getIntArray(R.array.size_max);
        minValues = context.getResources().getStringArray(R.array.size_min);
        // A null listener here only creates the button; show() replaces its click handler, which
        // keeps the dialog open on failed validation instead of letting AlertDialog dismiss it.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.common_done), (DialogInterface.OnClickListener) null);
    }

    /**
     * Returns true only when both fields parse and lie within the selected unit's range. inApply
     * true means the done button is asking, so a bad value is cleared and shown as a hint instead
     * of being focused. Text such as "." makes parseFloat throw, which computeSafely catches.
     */
    private boolean compute(boolean inApply) {
        if (widthInput.getText() == null || widthInput.getText().length() == 0) {
            return false;
        }
        if (heightInput.getText() == null || heightInput.getText().length() == 0) {
            return false;
        }

        float scale;
        float inWidth = Float.parseFloat(widthInput.getText().toString());
        float inHeight = Float.parseFloat(heightInput.getText().toString());
        // Progress is the head height as a percent of the preview height.
        scale = scaleSeekBar.getProgress();

        int index = unitSpinner.getSelectedItemPosition();
        int max = maxValues[index];
        double min = Double.parseDouble(minValues[index]);
        String unit = units[index];
        unitLabel.setText(unit);
        String minStr = formatNumber(min);
        String maxStr = formatNumber(max);
        // Width is checked first and returns early, so at most one field is flagged per call.
        if (inWidth > max || inWidth < min) {
            widthInput.setTextColor(Color.RED);
            widthInput.setError(minStr + " - " + maxStr + " " + unit);
            if (inApply) {
                widthInput.setText("");
                widthInput.setHint(minStr + " - " + maxStr);
            } else {
                widthInput.requestFocus();
                sizeInfo.setText(R.string.app_alert_fill_details);
                sizeInfo.setTextColor(Color.RED);
            }
            return false;
        } else {
            widthInput.setTextColor(Color.DKGRAY);
            widthInput.setError(null);
        }

        if (inHeight > max || inHeight < min) {
            heightInput.setTextColor(Color.RED);
            heightInput.setError(minStr + " - " + maxStr + " " + unit);
            if (inApply) {
                heightInput.setText("");
                heightInput.setHint(minStr + " - " + maxStr);
            } else {
                heightInput.requestFocus();
                sizeInfo.setText(R.string.app_alert_fill_details);
                sizeInfo.setTextColor(Color.RED);
            }
            return false;
        } else {
            heightInput.setError(null);
            heightInput.setTextColor(Color.DKGRAY);
            sizeInfo.setTextColor(Color.rgb(0, 128, 0));
            // This default name is used unless the name field yields non-empty user text, and any error
            // while reading the field keeps the default.
            String name = defaultName + "_" + formatNumber(inWidth) + "x" + formatNumber(inHeight) + "_" + unit;
            // Keeps the generated form so the name written back below can be recognised later;
            // e.g. width 3.5 and height 4 give defaultName_3.5x4_ followed by the unit text.
            String generated = name;

            try {
                String userInputName = SizeUtils.Sanitizer.sanitize(nameInput.getText().toString().trim());
                // A name generated for earlier dimensions follows the new ones.
                if (nameInput.getText().toString().equals(generatedName)) userInputName = "";
                if (userInputName.length() > 0) {
                    name = userInputName;
                }
            } catch (Exception ignore) {
            }

            // Both results are built on every valid call, because which one the listener accepts
            // is only settled at delivery.
            photoSizeResult = PhotoSize.create(inWidth, inHeight, scale, name, ratios, units, index);
            paperSizeResult = PaperSize.create(inWidth, inHeight, name, ratios, index);

            if (!inApply) {
                float ratio = Float.valueOf(ratios[index]);
                if (index != 0) {
                    // For index 0 the converted size is value*ratio/dpi; for other units this
                    // scaling cancels dpi, giving value*ratio/300, so 600 with ratio r gives 2r at
                    // any DPI.
                    ratio *= (float) dpi / 300;
                }
                String inchW = formatNumber(inWidth * ratio / dpi);
                String inchH = formatNumber(ratio * inHeight / dpi);
                // units[3] labels the converted size whatever unit is selected.
                String unitStr = units[3];
                sizeInfo.setVisibility(View.VISIBLE);
                sizeInfo.setText(String.format(Locale.US, "%s x %s %s @ %d DPI", inchW, inchH, unitStr, dpi));
                // Writing the name here does not recurse, since the text watcher is attached only
                // to the width and height fields.
                nameInput.setText(name);
                // Recorded only when no user name replaced the default, so a typed name is never
                // later treated as generated and overwritten.
                if (name.equals(generated)) generatedName = name;
                updateInfoText();

                // The preview is GONE in print mode, so only photo sizes resize it.
                if (previewContainer.getVisibility() == View.VISIBLE) {
                    if (previewParams == null) {
                        previewParams = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
                    }
                    int height = previewParams.height;
                    // Width follows the input aspect ratio from the original width while height
                    // stays fixed; e.g. original width 100 and input 4 x 6 give (int) 66.67 = 66.
                    int width = (int) (previewParams.width * (inWidth / inHeight));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                    previewContainer.setLayoutParams(layoutParams);
                    previewContainer.requestLayout();

                    // The head box is 80% of the preview height wide and scale percent of it high,
                    // with a top margin of a tenth; e.g. height 200 at 70% gives 160 x 140 with
                    // margin 20.
                    LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams((int) (height * 0.8), (int) (height * scale / 100));
                    headParams.setMargins(0, height / 10, 0, 0);
                    previewHead.setLayoutParams(headParams);
                    previewHead.requestLayout();
                }
            }
            return true;
        }
    }

    private static void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole values print without decimals; others keep at most two decimals, e.g. 2.0 gives "2"
     * and 3.456 gives "3.46". DecimalFormat uses the default locale's symbols, so the separator
     * may not be a dot.
     */
    private static String formatNumber(double value) {
        long longValue = (long) value;
        if (value == longValue)
            return String.format("%d", longValue);
        else {
            DecimalFormat format = new DecimalFormat("#.##");
            return String.format("%s", format.format(value));
        }
    }

    public static void showSnackbar(View parent, String text) {
        try {
            Snackbar.make(parent, text, Snackbar.LENGTH_LONG).show();
        } catch (Exception ignore) {
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void setDrawableStart(TextView textView, int resId) {
        // Relative drawables put the icon at the start edge in right-to-left layouts; older API
        // levels only offer the left/right form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }

    /**
     * Any exception from compute, such as NumberFormatException from partial input or a bad array
     * index, hides the info text and reports failure.
     */
    private boolean computeSafely(boolean inApply) {
        try {
            return compute(inApply);
        } catch (Exception ignore) {
        }
        sizeInfo.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Only acts while the head controls are visible. The head height is progress percent of the
     * entered height, e.g. 70% of 600 gives 420. Indexes 0 and 1 round it to a whole number and
     * the others use formatNumber. A parse failure or a non-positive height leaves the bracketed
     * part empty.
     */
    private void updateInfoText() {
        if (headContainer.getVisibility() == View.VISIBLE) {
            String unitText = "";
            try {
                float inHeight = Float.parseFloat(heightInput.getText().toString());
                if (inHeight > 0) {
                    int index = unitSpinner.getSelectedItemPosition();
                    double height = scaleSeekBar.getProgress() * inHeight / 100;
                    String unit = units[index];
                    if (index <= 1) {
                        unitText = "(" + Math.round(height) + " " + unit + ")";
                    } else {
                        unitText = "(" + formatNumber(height) + " " + unit + ")";
                    }
                }
            } catch (Exception ignore) {
            }
            // headerPrefix is assigned in show() before any caller of this method can run.
            headInfo.setText(headerPrefix + ": " + scaleSeekBar.getProgress() + "% " + unitText);
        }
    }

    @Override
    public void show() {
        super.show();
        // getButton only returns the button once super.show() has created the views, so this must
        // follow it.
        final Button doneButton = getButton(DialogInterface.BUTTON_POSITIVE);
        setDrawableStart(doneButton, R.drawable.ic_action_done_dark);
        // Set before any listener is attached, because compute builds names from it.
        defaultName = getContext().getString(printMode ? R.string.print_custom_paper : R.string.crop_size_custom);
        headerPrefix = getContext().getString(R.string.crop_hint_head);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Apply mode recomputes from the current fields so the delivered result matches
                // what is on screen.
                if (computeSafely(true)) {
                    try {
                        // If delivering photoSizeResult throws ClassCastException, paperSizeResult is
                        // delivered instead.
                        callback.onSizeSelected(photoSizeResult);
                    } catch (ClassCastException ce) {
                        callback.onSizeSelected(paperSizeResult);
                    }

                    hideKeyboard(doneButton);
                    SizeChooserDialog.this.dismiss();
                } else {
                    showSnackbar(v, getContext().getString(R.string.app_alert_fill_details));
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes on each keystroke in width or height; out-of-range values are flagged
                // but not cleared.
                computeSafely(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                computeSafely(false);
                // After a unit change, focus moves to the first empty dimension.
                if (widthInput.getText() == null || widthInput.getText().length() == 0) {
                    widthInput.requestFocus();
                } else if (heightInput.getText() == null || heightInput.getText().length() == 0) {
                    heightInput.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (printMode) {
            headContainer.setVisibility(View.GONE);
            previewContainer.setVisibility(View.GONE);
        } else {
            // Fills the head label once before the slider is first moved.
            updateInfoText();
            scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // the head size never goes below 40%
                    if (progress < 40) {
                        // setProgress re-enters this listener with 40, so compute also runs for
                        // the clamped value.
                        seekBar.setProgress(40);
                    }
                    computeSafely(false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        widthInput.addTextChangedListener(textWatcher);
        heightInput.addTextChangedListener(textWatcher);
        // Opens the unit dropdown one second after showing, but only while the spinner is visible.
        unitSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (unitSpinner.getVisibility() == View.VISIBLE) {
                        unitSpinner.performClick();
                    }
                } catch (Exception ignore) {
                }
            }
        }, 1000);
        try {
            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        // Hiding the spinner makes the delayed click above skip if the dialog
                        // closes within that second.
                        unitSpinner.setVisibility(View.GONE);
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }
}
