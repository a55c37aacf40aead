/*
 * Shows a dialog that previews an image over a chosen background colour with adjustable edge
 * softening, then writes the result back into the source bitmap. On show, a background task traces
 * a line across the image through its edge pixels into maskPath; if the trace fails it marks each
 * edge pixel instead and switches to fallback mode. Until that task finishes, the loading bar
 * blocks input and the done button stays disabled. Swatches, the colour picker and the slider set
 * selectedColor and strength, updateStroke reconfigures the paints, and redraw repaints
 * resultBitmap through the shared canvas.
 */
package np.com.njs.autophotos.background;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.MemoryManager;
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

import io.calrivel.global.callbacks.BitmapCallback;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SizeSelection;

import java.util.ArrayList;

import np.ColorPickerDialog;
import np.ColorPickerListener;
import np.com.njs.autophotos.result.R;

public class BackgroundPreviewDialog extends AlertDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * resultBitmap is the mutable copy that canvas draws into and the preview shows; sourceBitmap
	 * is written to only in applyAndClose.
	 */
	private final Bitmap resultBitmap, sourceBitmap, edgeBitmap;
	private final Canvas canvas;
	private final int width, height;
	private final BitmapCallback listener;
	/**
	 * Created only in fallback mode by updateStroke, which recycles and replaces it on every
	 * strength change.
	 */
	private Bitmap blurredBitmap;

	private RadioGroup swatchGroup;
	private RadioButton swatchWhite, swatchGray, swatchCream,
			swatchSkyBlue, swatchRoyalBlue, swatchRed;

	private int selectedColor = Color.WHITE;
	private ImageView previewImage;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	ProgressBar loadingBar;    //Progressbar shown while the mask path is built


	/**
	 * Set by buildPath when tracing fails; it changes how strength is scaled, how strokePaint
	 * paints and how redraw composites.
	 */
	private boolean fallbackMode = false;
	/**
	 * Zero means no smoothing; with the slider max of 30 it reaches 5 in traced mode and 15 in
	 * fallback mode.
	 */
	private float strength = 0;
	private final Paint strokePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * In traced mode this is one closed polygon filled above the traced line; in fallback mode it
	 * is many one-pixel squares that are stroked.
	 */
	private Path maskPath = new Path();
	private final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);


	public BackgroundPreviewDialog(Context context, Bitmap sourceBitmap, Bitmap edgeBitmap, BitmapCallback listener) {
		super(context);
		this.listener = listener;
		setCancelable(false);
		initViews();
		this.sourceBitmap = sourceBitmap;
		this.edgeBitmap = edgeBitmap;
		width = this.sourceBitmap.getWidth();
		height = this.sourceBitmap.getHeight();

		// The copy is mutable so the Canvas can draw into it, and it keeps the source's size and
		// config.
		resultBitmap = this.sourceBitmap.copy(this.sourceBitmap.getConfig(), true);
		canvas = new Canvas(resultBitmap);
		strokePaint.setColor(Color.WHITE);
		bitmapPaint.setColor(Color.WHITE);
		// DST_OVER paints the blurred image behind existing pixels, so it only shows where the
		// CLEAR stroke has emptied the canvas.
		blurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		blurPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
	}


	/**
	 * Each call starts from a full fill with selectedColor, so earlier frames never leave traces.
	 */
	private void redraw() {
		canvas.drawColor(selectedColor);
		if (strength > 0) {
			if (fallbackMode) {
				canvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
				canvas.drawPath(maskPath, strokePaint);
				canvas.drawBitmap(blurredBitmap, 0, 0, blurPaint);
			} else {
				// In traced mode the path is filled with selectedColor (strokePaint's colour) over
				// the edge image, covering everything above the traced line.
				canvas.drawBitmap(edgeBitmap, 0, 0, bitmapPaint);
				canvas.drawPath(maskPath, strokePaint);
			}
		} else {
			canvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
			// Any transparent source pixels get the background colour behind them.
			canvas.drawColor(selectedColor, PorterDuff.Mode.DST_OVER);
		}
		previewImage.invalidate();
	}


    private class PixelScanner{
		private final int[] pixels;
		private final int width;
		private final int height;

		private PixelScanner(Bitmap image){
			this.width = image.getWidth();
			this.height = image.getHeight();
			// Pixels are stored row by row, so width 100 puts (4, 10) at index 1004.
			pixels = new int[width*height];
			image.getPixels(pixels,0, width, 0, 0, width, height);
		}

		private int indexOf(int x, int y){
			return y*width+x;
		}

		//Returns the index of the first opaque pixel in the column at the margin,
		//or else the first opaque pixel in the left half of the bottom row
		private int findStartPixel() throws Exception {
			int startPixel=-1;
			final int margin = 4;  //pixels this close to the edge are ignored
			int y=margin;
			for(; y<height-margin;y++){
				if(isOpaque(margin,y)){
					startPixel=indexOf(margin,y);
					break;
				}
			}
			//Below the start pixel the column has to stay opaque
			for(; y<height-margin; y++) {
				int under = pixels[indexOf(margin,y)];
				if (under == 0) {
					throw new Exception("Transparent pixel again found at " + margin +", " +y);
				}
			}
			if(startPixel == -1){ //start pixel not found
				//Check the left half of the bottom row
				int bottom = height-margin-1;
				for(int x=margin; x<width/2; x++){
					if(isOpaque(x,bottom)){
						startPixel=indexOf(x,bottom);
						break;
					}
				}
			}
			// Both exceptions are caught in buildPath, which then switches to fallback mode.
			if(startPixel==-1) throw new Exception("Non-transparent pixel not found - todo fallback");
			return startPixel;
		}

		private boolean isOpaque(int x, int y){
			int color = pixels[indexOf(x,y)];
			// Only a fully zero ARGB value counts as transparent; any other colour, even with zero
			// alpha, counts as opaque.
			return color != 0;
		}
	}





	private void applyAndClose() {
		// Drawing over white first means any transparency left in resultBitmap becomes white; a
		// Canvas needs sourceBitmap to be mutable.
		Canvas c = new Canvas(sourceBitmap);
		c.drawColor(Color.WHITE);
		c.drawBitmap(resultBitmap, 0, 0, bitmapPaint);
		if (listener != null) {
			listener.onBitmap(sourceBitmap);
		}
		dismiss();
	}

	private void updateStroke(){
		try {
			if (strength > 0) {
				if(fallbackMode) {
					// The CLEAR band around the edge points widens with the strength.
					strokePaint.setStrokeWidth(strength);
					BitmapUtils.recycleBitmap(blurredBitmap);
					// Larger strength gives a wider blur: strength 5 gives radius 1.5, strength 15
					// gives 3.5.
					blurredBitmap = BitmapUtils.blurBitmap(getContext(), sourceBitmap, 0.5f+(strength/5), selectedColor);
				} else strokePaint.setStrokeWidth(strength);
				// The mask blur radius must be positive, which the strength > 0 check guarantees;
				// strength 4 gives radius 2.
				strokePaint.setMaskFilter(new BlurMaskFilter(strength/2, BlurMaskFilter.Blur.NORMAL));
			} else {
				strokePaint.setMaskFilter(null);
			}
		} catch(Exception e){}
	}


	private static Point findNearest(ArrayList<Point> points, Point current){
		int leastDistance = Integer.MAX_VALUE;
		Point leastPoint = null;
		for(Point p: points) {
			int distance = ImageUtils.squaredDistance(current, p);
			if (distance < leastDistance) {
				leastDistance = distance;
				leastPoint = p;
			}
		}
		// Returns null when points is empty or the nearest point is 10 or more away (a squared
		// distance of 100), which ends the trace. On a tie the earlier point in the list wins.
		return leastDistance < 100? leastPoint : null;
	}


	private void showColorPicker() {
		StateLogger.setState(getContext(), StateLogger.StateKeys.dialogBgColor);
		// Cancelling reapplies the stored SizeSelection.backgroundColor so the preview returns to
		// the last chosen colour.
		new ColorPickerDialog(getContext(), getContext().getString(R.string.common_preview), SizeSelection.backgroundColor, sourceBitmap, false, new ColorPickerListener() {
			@Override
			public void onCancel(ColorPickerDialog dialog) {
				selectColor(SizeSelection.backgroundColor);
			}

			@Override
			public void onColorSelected(ColorPickerDialog dialog, int color) {
				SizeSelection.backgroundColor = color;
				selectColor(color);
			}
		}).withMessage(getContext().getString(R.string.helper_background_choose)).show();
	}

	private void selectColor(int color) {
		// Ignored while buildPath is still running, since maskPath and the stroke settings are not
		// ready yet.
		if(loadingBar.getVisibility()==View.VISIBLE) return;

		// Only a swatch whose colour matches exactly is checked; a custom colour from the picker
		// unchecks them all.
		swatchWhite.setChecked(color == Color.parseColor("#FFFFFF"));
		swatchGray.setChecked(color == Color.parseColor("#F0F0F0"));
		swatchCream.setChecked(color == Color.parseColor("#FFFDD0"));

		swatchSkyBlue.setChecked(color == Color.parseColor("#0099FF"));
		swatchRoyalBlue.setChecked(color == Color.parseColor("#4169E1"));
		swatchRed.setChecked(color == Color.parseColor("#FF0000"));

		selectedColor = color;
		// strokePaint's colour is what fills the traced region, so it must follow the background
		// colour.
		strokePaint.setColor(color);
		updateStroke();
		findViewById(R.id.colorButton).setBackgroundColor(color);
		try{
			redraw();
		}catch(Exception e){Diagnostics.logError(e);}
	}


	@Override
	public void onClick(View view) {
		if(loadingBar.getVisibility()==View.VISIBLE) return;
		if (view.getId() == R.id.colorButton) {
			showColorPicker();
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		StateLogger.setState(getContext(), StateLogger.StateKeys.dialogBgSlider);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			if(loadingBar.getVisibility()==View.VISIBLE) return;
			// Fallback mode scales the slider three times higher: progress 12 gives 6 here versus
			// 2 in traced mode.
			strength = fallbackMode? (progress/2f) : (progress / 6f);
			updateStroke();
			try {
				redraw();
			} catch (Exception e) {
				Diagnostics.logError(e);
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}



	@Override
	protected void onStop() {
		// The view is cleared before recycling so it never draws a recycled bitmap.
		previewImage.setImageBitmap(null);
		BitmapUtils.recycleBitmap(resultBitmap);
		BitmapUtils.recycleBitmap(blurredBitmap);
		System.gc();
		super.onStop();
	}


	@SuppressLint("StaticFieldLeak")
	@Override
	public void show() {
		super.show();
		final Context context = getContext();
		previewImage.setImageBitmap(sourceBitmap);
		// buildPath runs off the main thread while drawing into the shared canvas; the visible
		// loading bar keeps the click, swatch and slider handlers from touching it meanwhile.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				loadingBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Void doInBackground(Void... params) {
				buildPath(context);
				return null;
			}
			protected void onPostExecute(Void result) {
				loadingBar.setVisibility(View.GONE);
				previewImage.setImageBitmap(resultBitmap);
				// Applying the stored colour here runs updateStroke and redraw once the path
				// exists, replacing the raw source shown so far.
				selectColor(SizeSelection.backgroundColor);
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				ImageUtils.setCompoundDrawables(getButton(BUTTON_POSITIVE), R.drawable.ic_correct_dark, 0, 0, 0);
				try{
					redraw();
				}catch(Exception e){
					Diagnostics.logError(e);
				}
			}
		}.execute();
		// onPreExecute has already run during execute, so the loading bar is visible; the done
		// button stays disabled until onPostExecute enables it.
		getButton(BUTTON_POSITIVE).setEnabled(false);
	}

	//Traces the outline into maskPath; if that fails, marks every edge pixel instead
	private void buildPath(final Context context) {
		ImageUtils.logMessage(width+","+height, "WTF");
		// The alpha mask is drawn with white bitmapPaint, turning every non-transparent source
		// pixel white in resultBitmap before edges are searched.
		Bitmap edges = sourceBitmap.extractAlpha();
		canvas.drawBitmap(edges, 0, 0, bitmapPaint);
		BitmapUtils.recycleBitmap(edges);
		int[] edgeIndices = MemoryManager.findEdgeIndices(resultBitmap, 6, 8, false, context);
		ArrayList<Point> points = new ArrayList<>();
		for(int i : edgeIndices) {
			// Edge indices are row-major, so with width 100 index 1004 is (4, 10).
			int x = i % width;
			int y = i / width;

			// Keeps x and y from 4 up to size minus 5, matching the margin PixelScanner ignores.
			if (x > 3 && x < width - 4 && y > 3 && y < height - 4)  //skip points at the border
				points.add(new Point(x, y));
		}

		try {
			int index = new PixelScanner(resultBitmap).findStartPixel();
			int cX = index % width;
			int cY = index / width;
			Point current = new Point(cX, cY);

			// The path starts 30 pixels outside the top-left corner and drops down the left side
			// to just below the start point, so the fill covers the whole left edge.
			maskPath.moveTo(-30, -30);
			maskPath.lineTo(-30, cY + 30);
			while (current != null) {
				maskPath.lineTo(current.x, current.y);
				cX = current.x;
				cY = current.y;
				// Point equality is by coordinates, so this removes the visited point and stops
				// the greedy walk from returning to it.
				points.remove(current);
				current = findNearest(points, current);
			}
			// A trace must end in the bottom-right quarter; for 200 by 200 an end at (150, 80) is
			// rejected because 80 < 100.
			if(cX < width/2 || cY < height/2){
				maskPath.reset();
				throw new Exception("Suspicious path - ending at "+cX+", "+cY);
			}
			else {
				// Closing along the right side and back to the top completes the region above the
				// traced line.
				maskPath.lineTo(width + 30, cY + 30);
				maskPath.lineTo(width + 30, -30);
				strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
				strokePaint.setStrokeWidth(1);
			}
		} catch(Throwable t){
			fallbackMode = true;
			Diagnostics.logError(t);
			// This border filter keeps 5 up to size minus 5, one pixel narrower on the low side
			// than the trace filter.
			for(int index : edgeIndices) {
				int x = index % width;
				int y = index / width;
				if (x > 4 && x < width - 4 && y > 4 && y < height - 4) { //skip points at the border
					maskPath.addRect(x - .5f, y - .5f, x + .5f, y + .5f, Path.Direction.CCW);
				}
			}
			// CLEAR strokes erase a band of width strength around each edge pixel, which redraw
			// then backs with the blurred image.
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strength);
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}


	private void initViews() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dbs, null);
		setView(layout);

		setButton(BUTTON_POSITIVE, getContext().getString(R.string.common_done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyAndClose();
			}
		});
		previewImage = layout.findViewById(R.id.orderNewImagePreview);

		AppCompatSeekBar seekBar = layout.findViewById(R.id.actionSlider);
		// The maximum of 30 sets the ranges quoted for strength; the labels show 0 and 10 whatever
		// the mode.
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(30);
		layout.findViewById(R.id.colorButton).setOnClickListener(this);

		TextView smoothLabel = layout.findViewById(R.id.actionTextView);
		TextView colorLabel = layout.findViewById(R.id.actionColorTextView);
		TextView sizeSmallLabel = layout.findViewById(R.id.actionSizeSmall);
		TextView sizeLargeLabel = layout.findViewById(R.id.actionSizeLarge);

		colorLabel.setText(R.string.helper_background_choose);
		smoothLabel.setText(R.string.bg_smooth);
		sizeSmallLabel.setText("0");
		sizeLargeLabel.setText("10");
		setTitle(R.string.helper_background_choose);
		loadingBar = layout.findViewById(R.id.smooth_loading);

		swatchGroup = layout.findViewById(R.id.smooth_swatch_group);

		swatchWhite = layout.findViewById(R.id.smooth_swatch_FFFFFF);
		swatchGray = layout.findViewById(R.id.smooth_swatch_F0F0F0);
		swatchCream = layout.findViewById(R.id.smooth_swatch_FFFDD0);

		swatchSkyBlue = layout.findViewById(R.id.smooth_swatch_0099FF);
		swatchRoyalBlue = layout.findViewById(R.id.smooth_swatch_4169E1);
		swatchRed = layout.findViewById(R.id.smooth_swatch_FF0000);

		// Each swatch stores its colour in SizeSelection.backgroundColor, which show reapplies the
		// next time a dialog opens.
		swatchWhite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#FFFFFF");
				selectColor(color);
			}
		});

		swatchGray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#F0F0F0");
				selectColor(color);
			}
		});

		swatchCream.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#FFFDD0");
				selectColor(color);
			}
		});

		swatchSkyBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#0099FF");
				selectColor(color);
			}
		});

		swatchRoyalBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#4169E1");
				selectColor(color);
			}
		});

		swatchRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int color = SizeSelection.backgroundColor = Color.parseColor("#FF0000");
				selectColor(color);
			}
		});
	}
}
