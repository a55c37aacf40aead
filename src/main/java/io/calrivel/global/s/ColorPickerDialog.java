/*
 * Lets the user frame a bitmap with a solid-colour border, preview it live and write the result
 * back into the same bitmap. The constructor inflates the view and copies the source into a
 * preview bitmap. redrawPreview repaints that copy whenever the border width (seek bar) or the
 * colour (six swatches or the colour button's picker) changes. Input is ignored until show() has
 * drawn the first preview and hidden the loading bar. Done composites the preview onto the source
 * and hands it to the callback, and onStop recycles the preview copy.
 */
package io.calrivel.global.s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import io.calrivel.global.R;
import io.calrivel.global.callbacks.BitmapCallback;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Feedback;
import np.ColorPickerListener;

@SuppressWarnings("deprecation")
public class ColorPickerDialog extends AlertDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * May be null; applyResult then still writes the bitmap and dismisses.
	 */
	private final BitmapCallback callback;

	private final float aspectRatio;
	private final Bitmap sourceBitmap;
	private final Bitmap previewBitmap;
	private final Canvas previewCanvas;
	private final Rect srcRect;
	private final RectF dstRect;
	private final Paint fillPaint = new Paint();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final int width, height;

	private ImageView previewView;
	ProgressBar loadingBar;
	private RadioGroup swatchGroup;
	private RadioButton whiteSwatch, graySwatch, creamSwatch, blueSwatch, royalBlueSwatch, redSwatch;

	/**
	 * Static, so the last colour chosen carries over to the next dialog opened in the same process
	 * and seeds fillPaint in the constructor.
	 */
	private static int currentColor = Color.BLACK;
	/**
	 * Measured in source-bitmap pixels, because the preview canvas is the bitmap's own size; the
	 * seek bar writes its raw progress here.
	 */
	private int borderWidth = 10;

	public ColorPickerDialog(Context context, Bitmap bitmap, BitmapCallback callback) {
		super(context);

		this.callback = callback;
		// setupView must run before previewView is used below; it touches only the layout, not the
		// bitmap fields that are still unset.
		setupView();

		sourceBitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		aspectRatio = width / (float)height;
		srcRect = new Rect(0, 0, width, height);
		dstRect = new RectF(srcRect);

		// Drawing through a Canvas needs a mutable bitmap, both for this copy and in applyResult,
		// so the bitmap passed in must be mutable.
		previewBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
		previewCanvas = new Canvas(previewBitmap);
		previewView.setImageBitmap(previewBitmap);

		fillPaint.setColor(currentColor);
	}

	/**
	 * Fills the whole preview with the border colour, draws the source scaled uniformly into an
	 * inset rectangle, then paints bars to even out the frame. For 200x100 and width 10: aspect 2,
	 * insetX 10, insetY 5, so the image lands in 10,5 to 190,95 at scale 0.9 on both axes. Top and
	 * bottom bars of 10 then trim it to an even 10-pixel frame. A square bitmap gets equal insets
	 * and needs no bars.
	 */
	private void redrawPreview() {

		previewCanvas.drawRect(srcRect, fillPaint);

		float insetX = borderWidth, insetY = borderWidth;
		if (aspectRatio < 1f) insetX = borderWidth * aspectRatio;
		else insetY = borderWidth / aspectRatio;
		dstRect.set(insetX, insetY, width - insetX, height - insetY);
		previewCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, bitmapPaint);

		if (insetX < insetY) {
			previewCanvas.drawRect(0, 0, borderWidth, height, fillPaint);
			previewCanvas.drawRect(width - borderWidth, 0, width, height, fillPaint);
		}
		else if (insetY < insetX) {
			previewCanvas.drawRect(0, 0, width, borderWidth, fillPaint);
			previewCanvas.drawRect(0, height - borderWidth, width, height, fillPaint);
		}

		previewView.invalidate();
	}

	private void selectColor(int color) {
		// Ignored until show() hides the loading bar. A swatch is checked only on an exact match,
		// so a colour from the picker leaves all six unchecked.
		if (loadingBar.getVisibility() == View.VISIBLE) return;

		whiteSwatch.setChecked(color == Color.parseColor("#FFFFFF"));
		graySwatch.setChecked(color == Color.parseColor("#F0F0F0"));
		creamSwatch.setChecked(color == Color.parseColor("#FFFDD0"));
		blueSwatch.setChecked(color == Color.parseColor("#0099FF"));
		royalBlueSwatch.setChecked(color == Color.parseColor("#4169E1"));
		redSwatch.setChecked(color == Color.parseColor("#FF0000"));

		fillPaint.setColor(color);
		findViewById(R.id.colorButton).setBackgroundColor(color);
	}

	private void applyResult() {

		// Writes into the caller's bitmap in place. It is cleared to white first, then the preview
		// is drawn over it, so the callback receives the same object that was passed in.
		Canvas canvas = new Canvas(sourceBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(previewBitmap, 0, 0, bitmapPaint);

		if (callback != null)
			callback.onBitmap(sourceBitmap);
		dismiss();
	}

	private void openPreviewDialog() {

		Feedback.perform(getContext(), Feedback.Type.R);
		new np.ColorPickerDialog(getContext(), getContext().getString(R.string.common_preview), currentColor, sourceBitmap, true, new ColorPickerListener() {

			@Override
			public void onColorSelected(np.ColorPickerDialog dialog, int color) {
				selectColor(color);
				currentColor = color;
				redrawPreview();
			}
		}).withMessage(getContext().getString(R.string.helper_border_choose)).show();
	}

	// region View

	private void setupView() {

		RelativeLayout layout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.dbs, null);
		setView(layout);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.common_done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyResult();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		previewView = layout.findViewById(R.id.orderNewImagePreview);
		AppCompatSeekBar seekSize = layout.findViewById(R.id.actionSlider);
		// The listener is attached after the initial progress is set, and onProgressChanged also
		// skips non-user changes, so no redraw runs before the bitmap fields exist.
		seekSize.setProgress(borderWidth);
		seekSize.setOnSeekBarChangeListener(this);
		layout.findViewById(R.id.colorButton).setOnClickListener(this);
		((TextView)layout.findViewById(R.id.actionTextView)).setText(R.string.helper_border_width);
		setTitle(R.string.helper_border_choose);

		loadingBar = layout.findViewById(R.id.smooth_loading);
		swatchGroup = layout.findViewById(R.id.smooth_swatch_group);
		whiteSwatch = layout.findViewById(R.id.smooth_swatch_FFFFFF);
		graySwatch = layout.findViewById(R.id.smooth_swatch_F0F0F0);
		creamSwatch = layout.findViewById(R.id.smooth_swatch_FFFDD0);
		blueSwatch = layout.findViewById(R.id.smooth_swatch_0099FF);
		royalBlueSwatch = layout.findViewById(R.id.smooth_swatch_4169E1);
		redSwatch = layout.findViewById(R.id.smooth_swatch_FF0000);
		// Each swatch tap runs the same three steps: update the checks and button, store the
		// colour for later dialogs, repaint.
		whiteSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int white = Color.parseColor("#FFFFFF");
				selectColor(white);
				currentColor = white;
				redrawPreview();
			}
		});
		graySwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int gray = Color.parseColor("#F0F0F0");
				selectColor(gray);
				currentColor = gray;
				redrawPreview();
			}
		});
		creamSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int cream = Color.parseColor("#FFFDD0");
				selectColor(cream);
				currentColor = cream;
				redrawPreview();
			}
		});
		blueSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int blue = Color.parseColor("#0099FF");
				selectColor(blue);
				currentColor = blue;
				redrawPreview();
			}
		});
		royalBlueSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int royalBlue = Color.parseColor("#4169E1");
				selectColor(royalBlue);
				currentColor = royalBlue;
				redrawPreview();
			}
		});
		redSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int red = Color.parseColor("#FF0000");
				selectColor(red);
				currentColor = red;
				redrawPreview();
			}
		});
	}

	//endregion

	// region Listeners

	@Override
	public void onClick(View v) {
		// Clicks are ignored until the first preview has been drawn.
		if (loadingBar.getVisibility() == View.VISIBLE) return;

		if (v.getId() == R.id.colorButton) {
			openPreviewDialog();
		}
	}

	@Override
	public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
		if (!fromUser) return;
		if (loadingBar.getVisibility() == View.VISIBLE) return;

		borderWidth = progress;
		redrawPreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Feedback.perform(getContext(), Feedback.Type.S);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	//endregion

	@Override
	public void show() {
		super.show();

		// AlertDialog buttons exist only after super.show(), so the icon on Done is set here
		// rather than in setupView.
		ImageUtils.setCompoundDrawables(getButton(DialogInterface.BUTTON_POSITIVE), R.drawable.ic_correct_dark, 0, 0, 0);

		// The first preview draw happens after the dialog is shown, and then the loading bar is
		// hidden, which enables input. The swatch and colour button are set only then, as
		// selectColor does nothing while the bar shows.
		redrawPreview();
		loadingBar.setVisibility(View.GONE);
		selectColor(fillPaint.getColor());
	}

	@Override
	public void onStop() {
		// The view is detached first so it is not left holding the recycled preview bitmap.
		previewView.setImageBitmap(null);
		BitmapUtils.recycleBitmap(previewBitmap);
		System.gc();

		super.onStop();
	}
}
