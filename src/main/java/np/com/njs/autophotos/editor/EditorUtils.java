package np.com.njs.autophotos.editor;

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
import io.calrivel.global.utils.CommonUtils;
import io.calrivel.global.utils.ErrorReporter;

import np.com.njs.autophotos.app.BaseActivity;
import np.com.njs.autophotos.app.R;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;

class EditorUtils {

    /**
     * Posted to the UI thread, so it can be called from any thread. A resource id of 0 leaves that
     * part out. When a positive button is given, negButton and neutralButton are ignored, and
     * finishOnOK applies only to that button. A failure to show is dropped silently.
     */
    static void showAlertDialog(final BaseActivity activity, final boolean finishOnOK, final int title, final int message,
                                final int negButton, final int neutralButton, final int positiveButton,
                                boolean cancelable) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                if (title != 0)
                    builder.textView(title);
                if (message != 0)
                    builder.button(message);
                if (positiveButton != 0) {
                    if (finishOnOK) {
                        builder.toggleButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finish();
                            }
                        });
                    } else {
                        builder.toggleButton(positiveButton, null);
                    }

                } else {
                    if (negButton != 0)
                        builder.textView(negButton, null);
                    if (neutralButton != 0)
                        builder.button(neutralButton, null);
                }
                builder.textView(cancelable);
                try {
                    builder.button().show();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Must run after imageView is laid out: with a height of 0, targetAspectRatio becomes Infinity
     * or NaN. matrixValues is filled in place on every matrix change and needs room for 9 values.
     */
    static void setupImageZoom(final BackgroundEditActivity activity, final ImageView sharedZoomableImageView,
                               final ImageView imageView,
                               final Bitmap bitmap, final float[] matrixValues, PhotoViewAttacher mAttacher) {
        final float targetAspectRatio = (float) imageView.getWidth() / (float) imageView.getHeight();
        final float imageAspectRatio = ((float) bitmap.getWidth()) / bitmap.getHeight();
        imageView.setImageBitmap(bitmap);

        mAttacher.radioButton(4f);
        mAttacher.toggleButton(1f);
        mAttacher.checkBox(2f);
        mAttacher.textView(true);
        mAttacher.date();
        mAttacher.checkBox_3 = false;

        mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                try {
                    sharedZoomableImageView.setImageMatrix(mAttacher.gridLayout());
                    imageView.getImageMatrix().getValues(matrixValues);
                    float scale;
                    // Scales along the side the image is fitted to. For a 1000x1000 view and a
                    // 2000x1000 bitmap, imageAspectRatio is 2 > 1, so scale = mAttacher.spinner()
                    // × 1000 / 2000, which is half that value.
                    if (imageAspectRatio > targetAspectRatio) {
                        scale = (mAttacher.spinner() * imageView.getWidth()) / bitmap.getWidth();
                    } else {
                        scale = (mAttacher.spinner() * imageView.getHeight()) / bitmap.getHeight();
                    }
                    activity.setZoomScale(scale);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Recycles the given bitmaps first, then deletes the top-level entries in the cache dir. A
     * non-empty subdirectory is not removed, and delete results are ignored. Any exception skips
     * the remaining steps and is reported.
     */
    static void clearCache(Context context, Bitmap... bms) {
        try {
            for (Bitmap bm : bms)
                BitmapUtils.recycle(bm);
            File[] files = CommonUtils.getCacheDir(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            MemoryManager.button = null;
            MemoryManager.toggleButton = new int[0];
            // Only a hint; collection is not guaranteed to run.
            System.gc();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Shared mutable instances: changing one changes it for every user.
     */
    static class DefaultPoints {
        static PointF initialSize = new PointF(100, 100);
        static PointF origin = new PointF(0, 0);
        static PointF translation = new PointF(0, 0);
    }

    static class StrokePaints {
        static Paint basePaint, shadowPaint, eraserPaint;

        /**
         * Each construction overwrites the static paints, which stay null until the first one.
         * basePaint is set up first because the Paint copy constructor copies its settings into
         * the other two.
         */
        StrokePaints() {

            basePaint = new Paint();
            basePaint.setAntiAlias(false);//sharp edges
            basePaint.setFilterBitmap(false);
            basePaint.setStrokeCap(Paint.Cap.ROUND);
            basePaint.setStrokeJoin(Paint.Join.ROUND);
            basePaint.setStyle(Paint.Style.STROKE);

            shadowPaint = new Paint(basePaint);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

            eraserPaint = new Paint(basePaint);
            eraserPaint.setColor(Color.WHITE);
            // CLEAR erases pixels whatever the color, and the blur softens the erased edge.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        }
    }

    static class ColorPalette {
        private static ArrayList<Integer> colors = new ArrayList<>();
        private static int currentIndex, cycleLength;

        /**
         * Needs next() to have run first. While cycleLength is 0, the % throws
         * ArithmeticException.
         */
        static Drawable peekNext(Context context) {
            return drawableAt(context, (currentIndex + 1) % cycleLength);
        }

        static Drawable next(Context context) {
            // Colors are loaded lazily, only on the first call.
            if (cycleLength == 0) {
                loadColors();
                cycleLength = colors.size();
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

    static class StrokeState {
        String label;
        Paint paint;
        boolean selected;
        int defaultSize, currentSize;
        int size, alpha;

        StrokeState(int size, String label, Paint paint, int alpha) {
            this.size = size;
            this.label = label;
            this.paint = paint;
            // defaultSize and currentSize always start at 30, regardless of the size argument.
            this.defaultSize = 30;
            this.currentSize = defaultSize;
            this.selected = false;
            this.alpha = alpha;
        }

        /**
         * Shallow copy: the Paint instance is shared with the source, so changing one stroke's
         * paint changes both.
         */
        StrokeState(StrokeState stroke) {
            label = stroke.label;
            paint = stroke.paint;
            defaultSize = stroke.defaultSize;
            currentSize = stroke.currentSize;
            selected = stroke.selected;
            size = stroke.size;
            alpha = stroke.alpha;
        }


    }
}
