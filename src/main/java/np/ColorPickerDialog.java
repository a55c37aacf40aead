package np;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker: one slider per channel (alpha only when allowed) and a swatch of the result.
 * A tap on the shown bitmap takes the colour of the pixel under the finger.
 */
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {

    private final Context context;
    private final String title;
    private final Bitmap bitmap;
    private final boolean alphaEnabled;
    private final ColorPickerListener listener;
    private String message;
    private int color;

    private final SeekBar[] channels = new SeekBar[4];
    private View swatch;

    public ColorPickerDialog(Context context, String title, int color, Bitmap bitmap, boolean alphaEnabled, ColorPickerListener listener) {
        this.context = context;
        this.title = title;
        this.color = alphaEnabled ? color : color | 0xFF000000;
        this.bitmap = bitmap;
        this.alphaEnabled = alphaEnabled;
        this.listener = listener;
    }

    public ColorPickerDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public void showDialog() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(buildView())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOk(ColorPickerDialog.this, color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .show();
    }

    @SuppressLint("ClickableViewAccessibility")
    private View buildView() {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);

        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            layout.addView(messageView);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            final ImageView image = new ImageView(context);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(pad * 10);
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The image is shown whole (fitCenter), so one scale maps the view to the bitmap.
                    float scale = Math.max(bitmap.getWidth() / (float) v.getWidth(), bitmap.getHeight() / (float) v.getHeight());
                    int x = (int) ((event.getX() - (v.getWidth() - bitmap.getWidth() / scale) / 2) * scale);
                    int y = (int) ((event.getY() - (v.getHeight() - bitmap.getHeight() / scale) / 2) * scale);
                    if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                        setColor(bitmap.getPixel(x, y));
                    }
                    return true;
                }
            });
            layout.addView(image);
        }

        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 2));

        String[] names = {"A", "R", "G", "B"};
        for (int i = alphaEnabled ? 0 : 1; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(names[i]);
            row.addView(label);
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setOnSeekBarChangeListener(this);
            row.addView(channels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            layout.addView(row);
        }
        setColor(color);
        return layout;
    }

    private void setColor(int newColor) {
        color = alphaEnabled ? newColor : newColor | 0xFF000000;
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 4; i++) {
            if (channels[i] != null) channels[i].setProgress(values[i]);
        }
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        int alpha = channels[0] != null ? channels[0].getProgress() : 255;
        color = Color.argb(alpha, channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
