/*
 * Static helpers and shared state for the background editor. They cover a dialog builder that
 * always runs on the UI thread, and zoom setup that reports the effective bitmap scale back to
 * BackgroundEditActivity. There is also a cache wipe, plus nested holders for touch points, stroke
 * paints, a background colour cycle and tool settings. TouchState, StrokePaints and ColorPalette
 * keep their data in static fields, so every caller in the process shares one copy and sees every
 * write.
 */
package np.com.njs.autophotos.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.MemoryManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;

import np.com.njs.autophotos.app.R;

import uk.co.senab.photoview.EditablePhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

class EditorUtils {

    /**
     * A zero resource id means that part of the dialog is left out. When a positive button is
     * given, the negative and neutral buttons are ignored, and only finishOnOK makes a button do
     * more than dismiss. Exceptions from showing the dialog are swallowed.
     */
    static void showAlertDialog(final Activity activity, final boolean finishOnOK, final int title, final int message,
                                final int negButton, final int neutralButton, final int positiveButton,
                                boolean cancelable) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                if (title != 0)
                    builder.setTitle(title);
                if (message != 0)
                    builder.setMessage(message);
                if (positiveButton != 0) {
                    if (finishOnOK) {
                        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finish();
                            }
                        });
                    } else {
                        builder.setPositiveButton(positiveButton, null);
                    }

                } else {
                    if (negButton != 0)
                        builder.setNegativeButton(negButton, null);
                    if (neutralButton != 0)
                        builder.setNeutralButton(neutralButton, null);
                }
                builder.setCancelable(cancelable);
                try {
                    builder.create().show();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Both aspect ratios are measured once here, so they reflect the view's size at setup time and
     * miss later size changes. matrixValues is filled through Matrix.getValues, which needs an
     * array of at least nine floats.
     */
    static void setupImageZoom(final BackgroundEditActivity activity, final ImageView sharedZoomableImageView,
                               final ImageView imageView,
                               final Bitmap bitmap, final float[] matrixValues, EditablePhotoViewAttacher attacher) {
        final float targetAspectRatio = (float) imageView.getWidth() / (float) imageView.getHeight();
        final float imageAspectRatio = ((float) bitmap.getWidth()) / bitmap.getHeight();
        imageView.setImageBitmap(bitmap);

        // Zoom is limited to between 1x and 4x of the fitted size, with 2x as the middle step.
        attacher.setMaximumScale(4f);
        attacher.setMinimumScale(1f);
        attacher.setMediumScale(2f);
        attacher.setZoomable(true);
        attacher.update();
        attacher.editing = false;

        attacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                try {
                    // Every change copies the draw matrix onto the shared view so both images move
                    // together. Any exception inside the listener is dropped.
                    sharedZoomableImageView.setImageMatrix(attacher.getDrawMatrix());
                    imageView.getImageMatrix().getValues(matrixValues);
                    float scale;
                    // Scales along the side the image is fitted to. For a 1000x1000 view and a
                    // 2000x1000 bitmap, imageAspectRatio is 2 > 1, so scale = attacher.getScale()
                    // × 1000 / 2000, which is half that value.
                    if (imageAspectRatio > targetAspectRatio) {
                        scale = (attacher.getScale() * imageView.getWidth()) / bitmap.getWidth();
                    } else {
                        scale = (attacher.getScale() * imageView.getHeight()) / bitmap.getHeight();
                    }
                    activity.setZoom(scale);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Steps run in order: recycle the given bitmaps, delete the top-level files in the app cache
     * directory, reset MemoryManager.buffer and indices, then request garbage collection. An
     * exception at any step is logged and skips the remaining steps.
     */
    static void clearCache(Context context, Bitmap... bms) {
        try {
            for (Bitmap bm : bms)
                BitmapUtils.recycleBitmap(bm);
            File[] files = ImageUtils.getCacheDir(context).listFiles();
            // listFiles returns null when the directory is missing or cannot be read, and then
            // nothing is deleted.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            MemoryManager.buffer = null;
            MemoryManager.indices = new int[0];
            System.gc();
        } catch (Exception e) {
            Diagnostics.logError(e);
        }
    }

    static class TouchState {
        static PointF current = new PointF(100, 100);
        static PointF down = new PointF(0, 0);
        static PointF up = new PointF(0, 0);
    }

    static class StrokePaints {
        static Paint basePaint, shadowPaint, eraserPaint;

        /**
         * Creating an instance rewrites all three static paints for every user. It must therefore
         * run before any of them is read, and each new instance replaces the earlier paint
         * objects.
         */
        StrokePaints() {

            basePaint = new Paint();
            basePaint.setAntiAlias(false);//sharp edges
            basePaint.setFilterBitmap(false);
            basePaint.setStrokeCap(Paint.Cap.ROUND);
            basePaint.setStrokeJoin(Paint.Join.ROUND);
            basePaint.setStyle(Paint.Style.STROKE);

            // Paint(basePaint) copies the round-cap stroke settings. The shadow and eraser paints
            // then differ only in colour and in a 5-pixel blur. The eraser also uses CLEAR mode,
            // which wipes pixels instead of painting them.
            shadowPaint = new Paint(basePaint);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

            eraserPaint = new Paint(basePaint);
            eraserPaint.setColor(Color.WHITE);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        }
    }

    /**
     * The cycle has colors.size() + 1 entries: seven with the six colours loaded below. Any index
     * i of 1 or more maps to colors[i - 1].
     */
    static class ColorPalette {
        private static ArrayList<Integer> colors = new ArrayList<>();
        private static int currentIndex, cycleLength;

        static Drawable peekNext(Context context) {
            // Looks one step ahead without changing currentIndex. It needs cycleLength to have
            // been set already by next or loadColors.
            return drawableAt(context, (currentIndex + 1) % cycleLength);
        }

        static Drawable next(Context context) {
            // Colours load lazily on the first call. loadColors sets currentIndex to 6, so the
            // first step wraps to (6 + 1) % 7 = 0 and returns the chessboard. Indices 1 through 6
            // then give the colours in list order before the cycle wraps again.
            if (cycleLength == 0) {
                loadColors();
                cycleLength = colors.size() + 1;
            }
            currentIndex = (currentIndex + 1) % cycleLength;
            return drawableAt(context, currentIndex);
        }

        // index 0 is the chessboard background, the rest are the palette colors
        private static Drawable drawableAt(Context context, int index) {
            index = index % cycleLength;
            if (index == 0) {
                return chessBoardDrawable(context);
            }
            return new ColorDrawable(colors.get(index - 1));
        }

        static void loadColors() {
            // Clearing first keeps repeated calls from growing the list. Each call also moves the
            // position to the last colour, so the next step lands on the chessboard.
            colors.clear();
            colors.add(Color.parseColor("#FFFFFF"));
            colors.add(Color.parseColor("#F0F0F0"));//alabaster
            colors.add(Color.parseColor("#FFFDD0"));//cream
            colors.add(Color.parseColor("#0099FF"));
            colors.add(Color.parseColor("#4169E1"));
            colors.add(Color.parseColor("#FF0000"));
            cycleLength = colors.size() + 1;
            currentIndex = colors.size();
        }

        private static Drawable chessBoardDrawable(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.chess_bg);
        }
    }

    static class ToolSpec {
        String label;
        Paint paint;
        boolean selected;
        int width, radius;
        int id, crossHairMode;

        ToolSpec(int id, String label, Paint paint, int crossHairMode) {
            this.id = id;
            this.label = label;
            this.paint = paint;
            // width and radius always start at 30, regardless of the id argument.
            this.width = 30;
            this.radius = width;
            this.selected = false;
            this.crossHairMode = crossHairMode;
        }

        /**
         * Copies field by field. The Paint is the same object, so a change to the copy's paint
         * also changes the original's.
         */
        ToolSpec(ToolSpec stroke) {
            label = stroke.label;
            paint = stroke.paint;
            width = stroke.width;
            radius = stroke.radius;
            selected = stroke.selected;
            id = stroke.id;
            crossHairMode = stroke.crossHairMode;
        }


    }
}
