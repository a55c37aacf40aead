/*
 * Keeps the colour as an HSV triple plus a separate alpha and builds the whole dialog view in code
 * when show() runs. Each slider writes one component through a Setter and then calls
 * updatePreview, which refreshes the hex code and either redraws the photo bitmap with drawPreview
 * or recolours the sample text. The dismiss listener runs on every close. The answered flag, set
 * by OK, makes sure it reports onCancel at most once and never after OK. Title and message are
 * read only while show() builds the dialog, so withTitle and withMessage must come before it.
 */
package np;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;

import java.util.Locale;

/**
 * Colour picker: hue, saturation and brightness sliders (and opacity when asked for), with a
 * preview. The preview shows the given photo over the colour (its transparent parts take the
 * colour), or the photo framed by the colour, or, without a photo, sample text in the text and
 * background colours set with withTextColor / withBackgroundColor.
 * <p>
 * Set up with the with... methods, then show(). OK calls onColorSelected, anything else onCancel.
 */
public class ColorPickerDialog {

    private static final String SAMPLE_TEXT = "Aa";
    /**
     * The photo preview is this tall; the text sample gets half the height.
     */
    private static final int PREVIEW_SIZE_DP = 160;

    private final Context context;
    private final ColorPickerListener listener;
    private final Bitmap preview;
    private final boolean showAlpha;
    private final boolean asBorder;
    private String title;
    private String message;
    /** The text colour shown on the picked colour, when the picked colour is a background. */
    private Integer textColor;
    /** The background shown behind the picked colour, when the picked colour is for text. */
    private Integer backgroundColor;

    /**
     * Filled by Color.colorToHSV: hue in degrees from 0 to 360, then saturation and brightness
     * from 0 to 1.
     */
    private final float[] hsv = new float[3];
    /**
     * HSV carries no opacity, so it is kept here, from 0 to 255.
     */
    private int alpha;
    private AlertDialog dialog;
    private ImageView previewView;
    private TextView sampleView;
    private TextView codeView;
    private boolean answered = false;

    /**
     * @param preview  photo shown with the colour, or null
     * @param asBorder true to show the colour as a frame around the photo, false to show it behind
     */
    public ColorPickerDialog(Context context, String title, int color, Bitmap preview, boolean asBorder,
                             ColorPickerListener listener) {
        // Passes showAlpha as false, so the start colour's opacity is dropped.
        this(context, title, color, false, preview, asBorder, listener);
    }

    /**
     * @param showAlpha true to offer an opacity slider as well
     */
    public ColorPickerDialog(Context context, String title, int color, boolean showAlpha, Bitmap preview,
                             boolean asBorder, ColorPickerListener listener) {
        this.context = context;
        this.title = title;
        this.showAlpha = showAlpha;
        this.preview = preview;
        this.asBorder = asBorder;
        this.listener = listener;
        Color.colorToHSV(color, hsv);
        // Without the opacity slider the colour is forced to be opaque: 0x80FF0000 comes back from
        // getColor as 0xFFFF0000.
        alpha = showAlpha ? Color.alpha(color) : 255;
    }

    public ColorPickerDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialog withMessage(String message) {
        this.message = message;
        return this;
    }

    public ColorPickerDialog withTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public ColorPickerDialog withBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    /**
     * The colour as set by the sliders.
     */
    public int getColor() {
        // Computed from hsv and alpha at every call, so it always follows the latest slider
        // positions.
        return Color.HSVToColor(alpha, hsv);
    }

    public void dismiss() {
        // Calling this before show() or after the dialog has closed does nothing.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public ColorPickerDialog show() {
        int padding = (int) ImageUtils.dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The top padding is half of the side padding, which is 16 dp.
        layout.setPadding(padding, padding / 2, padding, 0);

        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            layout.addView(messageView);
        }

        int previewSize = (int) ImageUtils.dpToPx(PREVIEW_SIZE_DP);
        // A recycled bitmap cannot be drawn, so the dialog falls back to the text sample.
        if (preview != null && !preview.isRecycled()) {
            previewView = new ImageView(context);
            previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewSize));
        } else {
            sampleView = new TextView(context);
            sampleView.setText(SAMPLE_TEXT);
            sampleView.setGravity(Gravity.CENTER);
            sampleView.setTextSize(32);
            layout.addView(sampleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewSize / 2));
        }

        codeView = new TextView(context);
        codeView.setGravity(Gravity.CENTER);
        layout.addView(codeView);

        // The cast truncates the hue: 200.7 starts the slider at 200, and hsv keeps 200.7 until
        // the slider is moved.
        addSlider(layout, 360, (int) hsv[0], new Setter() {
            @Override
            public void set(int value) {
                hsv[0] = value;
            }
        });
        // Saturation and brightness use 100 steps, with rounding: 0.456 starts at 46, and a move
        // writes back progress / 100.
        addSlider(layout, 100, Math.round(hsv[1] * 100), new Setter() {
            @Override
            public void set(int value) {
                hsv[1] = value / 100f;
            }
        });
        addSlider(layout, 100, Math.round(hsv[2] * 100), new Setter() {
            @Override
            public void set(int value) {
                hsv[2] = value / 100f;
            }
        });
        if (showAlpha)
            addSlider(layout, 255, alpha, new Setter() {
                @Override
                public void set(int value) {
                    alpha = value;
                }
            });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Set before the listener runs, so the dismiss that follows OK does not
                        // also report onCancel.
                        answered = true;
                        if (listener != null) listener.onColorSelected(ColorPickerDialog.this, getColor());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (!answered && listener != null) listener.onCancel(ColorPickerDialog.this);
                        // Setting this keeps any later dismiss from reporting a second time.
                        answered = true;
                    }
                });
        if (title != null) builder.setTitle(title);
        dialog = builder.create();
        // Runs before the dialog is shown, so the code and preview match the start colour from the
        // first frame. It needs codeView and the preview view created above.
        updatePreview();
        dialog.show();
        return this;
    }

    private interface Setter {
        void set(int value);
    }

    private void addSlider(LinearLayout layout, int max, int value, final Setter setter) {
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are applied; progress set in code is ignored.
                if (!fromUser) return;
                setter.set(progress);
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updatePreview() {
        int color = getColor();
        // Without opacity the top byte is masked off to give six digits, so 0xFF3366CC shows as
        // #3366CC; with opacity it shows as #FF3366CC.
        codeView.setText(String.format(Locale.US, showAlpha ? "#%08X" : "#%06X",
                showAlpha ? color : (color & 0xFFFFFF)));
        if (previewView != null) {
            previewView.setImageBitmap(drawPreview(color));
        } else if (sampleView != null) {
            // If both are set, textColor wins and the picked colour becomes the background.
            if (textColor != null) {
                sampleView.setTextColor(textColor);
                sampleView.setBackgroundColor(color);
            } else if (backgroundColor != null) {
                sampleView.setTextColor(color);
                sampleView.setBackgroundColor(backgroundColor);
            } else {
                // With neither colour set, the text is made invisible, so the sample shows only
                // the picked colour.
                sampleView.setTextColor(Color.TRANSPARENT);
                sampleView.setBackgroundColor(color);
            }
        }
    }

    /**
     * The photo, at most 400 px on its long side, behind which or around which the colour is
     * painted.
     */
    private Bitmap drawPreview(int color) {
        // The scale is capped at 1 so small photos are not enlarged: a 1600×1200 photo gets 0.25
        // and becomes 400×300.
        float scale = Math.min(1f, 400f / Math.max(preview.getWidth(), preview.getHeight()));
        int w = Math.max(1, Math.round(preview.getWidth() * scale));
        int h = Math.max(1, Math.round(preview.getHeight() * scale));
        // The frame is a tenth of the shorter side and at least 2 px: for 400×300 it is 30, giving
        // a 460×360 bitmap. With no border the colour shows only through the photo's transparent
        // pixels.
        int frame = asBorder ? Math.max(2, Math.min(w, h) / 10) : 0;
        Bitmap out = Bitmap.createBitmap(w + 2 * frame, h + 2 * frame, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The whole photo is drawn into the inner rectangle, and the filter flag smooths the
        // downscaling.
        canvas.drawBitmap(preview, new Rect(0, 0, preview.getWidth(), preview.getHeight()),
                new RectF(frame, frame, frame + w, frame + h), paint);
        return out;
    }
}
