/*
 * Bitmap helpers for an Android app: decoding images from content URIs or files, resizing,
 * rotating, masking, blurring, colour adjustment, and rendering a passport-style crop guide. Most
 * loaders decode in two passes. The first pass reads only the bounds, calculateSampleSize or
 * calculateSampleSizeWithMin turns those into a power-of-two inSampleSize, and the stream is
 * reopened for the real decode. Several methods recycle a bitmap they were handed, so callers must
 * stop using it after the call. drawCropGuide reads the mutable PLOT_* fields and static fields of
 * SizeSelection, so it depends on whatever values they hold when it runs.
 */
package io.calrivel.global.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Every member is static. The deprecation suppression covers deprecated calls such as the
 * RenderScript blur below.
 */
@SuppressWarnings("deprecation")
public class BitmapUtils {

    // Copies the pixels through a memory-mapped temp file so the source can be
    // recycled before the new (mutable) bitmap is allocated.
    public static Bitmap reloadBitmapThroughFile(Context context, Bitmap src) {
        // A null input yields null before any file is created.
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap.Config type = src.getConfig();
        File cacheDir = context.getCacheDir();
        File tempFile = null;
        Bitmap out = null;
        try {
            // The temp file takes its name from the current time in milliseconds and lives in the
            // app cache directory. deleteOnExit is a fallback in case both explicit deletes below
            // are skipped.
            tempFile = File.createTempFile(Long.toString(System.currentTimeMillis()),
                    null, cacheDir);
            tempFile.deleteOnExit();
            final RandomAccessFile memFile = new RandomAccessFile(tempFile, "rw");
            final FileChannel fileChannel = memFile.getChannel();
            try {
                // The mapping is exactly rowBytes × height, which is the pixel data
                // copyPixelsToBuffer writes. For example, 100×50 ARGB_8888 has 400 row bytes, so
                // 20000 bytes are mapped.
                final MappedByteBuffer buf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0,
                        src.getRowBytes() * h);
                src.copyPixelsToBuffer(buf);
                // From here the caller's bitmap is recycled. If a later step throws, the method
                // returns null and the caller has lost both bitmaps.
                recycleBitmap(src);
                System.gc();
                out = Bitmap.createBitmap(w, h, type);
                out.setHasAlpha(true);
                // copyPixelsToBuffer left the position at the end. Rewinding is required, or
                // copyPixelsFromBuffer would see no remaining bytes.
                buf.position(0);
                out.copyPixelsFromBuffer(buf);
            } finally {
                // The channel is closed before its RandomAccessFile. Both close even when
                // createBitmap fails.
                ImageUtils.closeQuietly(fileChannel);
                ImageUtils.closeQuietly(memFile);
            }
            tempFile.delete();
        } catch (Exception e) {
            // Every failure is logged and turned into a null result rather than thrown.
            Diagnostics.logError(e);
            out = null;
        } finally {
            // This repeats the delete for the exception path, where the earlier delete was never
            // reached.
            if (tempFile != null)
                tempFile.delete();
        }
        return out;
    }

    /**
     * The result is always a new mutable copy, so src itself is never changed or recycled. The
     * radius is clamped to 0.1–25 because ScriptIntrinsicBlur only accepts radii above 0 and up to
     * 25.
     */
    public static Bitmap blurBitmap(Context context, Bitmap src, float radius, int overlay) throws OutOfMemoryError {
        if (src == null) {
            return null;
        }
        if (radius <= 0.0f) {
            radius = 0.1f;
        }
        if (radius > 25f) {
            radius = 25f;
        }
        Bitmap srcCopy = src.copy(src.getConfig(), true);
        // DST_OVER paints the overlay colour behind existing pixels, so only transparent or
        // translucent areas take the colour before blurring. An overlay of 0 (transparent black)
        // skips this step.
        if (overlay != 0) {
            Canvas canvas = new Canvas(srcCopy);
            canvas.drawColor(overlay, PorterDuff.Mode.DST_OVER);
        }
        // On API 17 and later the RenderScript intrinsic blurs the copy. Element.U8_4 matches the
        // four 8-bit channels of ARGB_8888 bitmaps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RenderScript rs = RenderScript.create(context);
            final Allocation input = Allocation.createFromBitmap(rs, srcCopy,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            // The blurred pixels are written back into srcCopy, so the returned object is the copy
            // made above. All four RenderScript objects are destroyed afterwards to free native
            // memory.
            output.copyTo(srcCopy);
            input.destroy();
            output.destroy();
            script.destroy();
            rs.destroy();
            return srcCopy;
        }
        // Older devices get an approximate blur: shrink with filtering, then stretch back to the
        // original size.
        final int W = srcCopy.getWidth();
        final int H = srcCopy.getHeight();
        // The shrink factor is (radius + 1.5) / 2. Radius 25 gives 13.25, so a 1000 px wide image
        // shrinks to 75 px. Radius 0.1 gives 0.8, which enlarges slightly instead.
        float scale = radius + 1.5f;
        scale /= 2f;
        int w = (int) (W / scale);
        int h = (int) (H / scale);
        Bitmap small = Bitmap.createScaledBitmap(srcCopy, w, h, true);
        // Here the copy is recycled and a second new bitmap from the upscale is returned, unlike
        // the RenderScript path.
        recycleBitmap(srcCopy);
        srcCopy = Bitmap.createScaledBitmap(small, W, H, true);
        recycleBitmap(small);
        return srcCopy;
    }

    /**
     * A null or recycled src is returned as is, not copied. Otherwise a new bitmap with the same
     * size and config is drawn through the colour filter, and src stays untouched.
     */
    public static Bitmap applyColorMatrix(Context context, Bitmap src, ColorMatrix colorMatrix) {
        if (src == null || src.isRecycled()) {
            return src;
        }
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Paint pnt = new Paint();
        pnt.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        Canvas canvas = null;
        if (dest != null)
            canvas = new Canvas(dest);
        if (canvas != null)
            canvas.drawBitmap(src, 0, 0, pnt);
        return dest;
    }

    /**
     * Builders for ColorMatrix values to pass to applyColorMatrix. Each starts from the identity
     * and post-concatenates one transform, so the identity returned for a zero amount means no
     * change. ColorMatrix holds 4×5 values, so the fifth rows written in some arrays below are not
     * used.
     */
    public static class ColorMatrices {

        /**
         * percent is clamped to ±100, and positive values are tripled before use. At 50, p = 150
         * and p2 = 2.5, so the red diagonal becomes 0.3086 × −1.5 + 2.5 ≈ 2.04. At −100, p2 = 0
         * and every row collapses to the luminance weights 0.3086, 0.6094, 0.082, which yields
         * grayscale.
         */
        public static ColorMatrix saturation(float percent) {
            ColorMatrix cmf = new ColorMatrix();
            percent = clamp(percent, 100);
            if (percent == 0) {
                return cmf;
            }
            float p = (percent > 0) ? percent * 3 : percent;
            float p2 = p / 100 + 1;
            float pInv = 1 - p2;
            float lumR = 0.3086f * pInv;
            float lumG = 0.6094f * pInv;
            float lumB = 0.082f * pInv;
            float[] colorTransform = {
                    lumR + p2, lumG, lumB, 0, 0,
                    lumR, lumG + p2, lumB, 0, 0,
                    lumR, lumG, lumB + p2, 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
            cmf.postConcat(new ColorMatrix(colorTransform));
            return cmf;
        }

        /**
         * Limits value to the range [−difference, difference], so difference is expected to be
         * non-negative. For example, clamp(150, 100) returns 100 and clamp(−150, 100) returns
         * −100.
         */
        protected static float clamp(float value, float difference) {
            return Math.min(difference, Math.max(-difference, value));
        }

        /**
         * The argument is clamped to ±180 and multiplied by pi/180, so it acts as an angle in
         * degrees: 90 becomes pi/2. The matrix rotates hue around the gray axis using luminance
         * weights 0.213, 0.715 and 0.072. With cos 1 and sin 0 it reduces to the identity, which
         * matches the early return at zero.
         */
        public static ColorMatrix hue(float percent) {
            ColorMatrix cmf = new ColorMatrix();
            percent = clamp(percent, 180);
            percent = percent / 180 * 3.1415926535897932384626433832795f;
            if (percent == 0) {
                return cmf;
            }
            float cosVal = (float) Math.cos(percent);
            float sinVal = (float) Math.sin(percent);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
            cmf.postConcat(new ColorMatrix(mat));
            return cmf;
        }

        /**
         * The channel gain is step × 0.8 / stepSize + 1.1. A step of 0 therefore still scales
         * colour by 1.1, and step 5 with stepSize 10 gives 1.5. Alpha is left as is.
         */
        public static ColorMatrix exposure(float exposureStep, int exposureStepSize) {
            ColorMatrix cmf = new ColorMatrix();
            float exposureValue = exposureStep * 0.8f / exposureStepSize + 1 + (0.1f);
            exposureValue = clamp(exposureValue, 100);
            float[] colorTransform = {
                    exposureValue, 0, 0, 0, 0,
                    0, exposureValue, 0, 0, 0,
                    0, 0, exposureValue, 0, 0,
                    0, 0, 0, 1, 0};
            cmf.postConcat(new ColorMatrix(colorTransform));
            return cmf;
        }

        /**
         * The clamped value is added directly to R, G and B on the 0–255 scale, so 50 lifts each
         * channel by 50. Alpha is unchanged.
         */
        public static ColorMatrix brightness(float percent) {
            ColorMatrix cmf = new ColorMatrix();
            percent = clamp(percent, 100);
            if (percent == 0) {
                return cmf;
            }
            float[] colorTransform = {
                    1, 0, 0, 0, percent,
                    0, 1, 0, 0, percent,
                    0, 0, 1, 0, percent,
                    0, 0, 0, 1, 0};
            cmf.postConcat(new ColorMatrix(colorTransform));
            return cmf;
        }

        /**
         * The input is divided by 100 before the ±100 clamp, so gain = input / 100 + 1. The offset
         * 255 × (0.5 − 0.5 × gain) keeps mid-gray fixed. For example, 50 gives gain 1.5 and offset
         * −63.75, and 127.5 × 1.5 − 63.75 = 127.5. At −100 every pixel becomes flat gray.
         */
        public static ColorMatrix contrast(float percent) {
            ColorMatrix cmf = new ColorMatrix();
            percent = percent / 100;
            percent = clamp(percent, 100);
            if (percent == 0) {
                return cmf;
            }
            float[] colorTransform = {
                    percent + 1, 0, 0, 0, 255 * (-0.5f * (percent + 1) + 0.5f),
                    0, percent + 1, 0, 0, 255 * (-0.5f * (percent + 1) + 0.5f),
                    0, 0, percent + 1, 0, 255 * (-0.5f * (percent + 1) + 0.5f),
                    0, 0, 0, 1, 0};
            cmf.postConcat(new ColorMatrix(colorTransform));
            return cmf;
        }
    }

    /**
     * Reference coordinates in source-image pixels used by drawCropGuide. The eye band runs from y
     * PLOT_TOP to PLOT_TOP + PLOT_HEIGHT (78 to 278), the window is centred on x PLOT_CENTER_X,
     * and PLOT_BASELINE_Y anchors the marginX line. These fields are public and non-final, so
     * changing them moves every later guide.
     */
    public static int PLOT_TOP = 78;
    public static int PLOT_BASELINE_Y = 178;
    public static int PLOT_CENTER_X = 180;
    public static int PLOT_LEFT = 120;
    public static int PLOT_HEIGHT = 200;

    /**
     * Cuts a window out of src, or out of the bundled photo drawable when src is null, whose size
     * and placement come from SizeSelection's static fields. The window is drawn into a new
     * ARGB_8888 bitmap with pad pixels of border on each side. When paint_overlay is set, head or
     * chin lines, an eye band, and rotated measurement labels are drawn on top. src is never
     * recycled.
     */
    public static Bitmap drawCropGuide(Context context, boolean showCropLevel, Bitmap src, boolean paint_overlay,
                                int bgcolor, int textcolor) {
        Resources res = context.getResources();
        String hint_head = res.getString(io.calrivel.global.R.string.crop_hint_head);
        String hint_chin = res.getString(io.calrivel.global.R.string.crop_hint_chin);
        String hint_eyes = res.getString(io.calrivel.global.R.string.crop_hint_eyes);
        // These decode options only matter for the fallback drawable: they decode it at full size,
        // unscaled for density, mutable and ARGB_8888.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inMutable = true;
        if (src == null) {
            src = BitmapFactory.decodeResource(context.getResources(), io.calrivel.global.R.drawable.photo,
                    o);
        }
        // ratio is the output aspect (width over height), so every window width below is h ×
        // ratio.
        float ratio = (float) io.calrivel.sizechooser.SizeSelection.scaledWidth / (float) io.calrivel.sizechooser.SizeSelection.scaledHeight;
        PointF top = new PointF();
        PointF bottom = new PointF();
        PointF eye_top = new PointF();
        PointF eye_bottom = new PointF();
        PointF eye_ctr = new PointF();
        eye_top.x = PLOT_LEFT;
        eye_top.y = PLOT_TOP;
        eye_bottom.x = eye_top.x;
        eye_bottom.y = eye_top.y + PLOT_HEIGHT;
        eye_ctr.x = PLOT_CENTER_X;
        int pad = 0;
        // The border exists only with the overlay, because the side labels and tick marks are
        // drawn inside it.
        if (paint_overlay) {
            pad = (int) io.calrivel.global.ScreenScale.scaleWidth(showCropLevel ? 16f : 14f);
        }
        // SizeSelection.ratio below 0.8 gives a fixed 0.1 margin; otherwise the margin is half of
        // what remains, e.g. 0.9 gives 0.05.
        float offset = io.calrivel.sizechooser.SizeSelection.ratio < 0.8 ?
                0.1f : (1 - io.calrivel.sizechooser.SizeSelection.ratio) / 2;
        float w;
        float h;
        // With marginY and marginX both 0, height comes from SizeSelection.ratio alone:
        // 0.5 gives h = 200 / 0.5 = 400 and top.y = 78 - 0.1 * 400 = 38.
        if (io.calrivel.sizechooser.SizeSelection.marginY == 0f
                && io.calrivel.sizechooser.SizeSelection.marginX == 0f) {
            h = (float) PLOT_HEIGHT / io.calrivel.sizechooser.SizeSelection.ratio;
            w = h * ratio;
            // The window is centred on x 180. With h 400 and ratio 0.75, w is 300, so the source
            // columns run from 30 to 330.
            top.x = eye_ctr.x - w / 2;
            bottom.x = eye_ctr.x + w / 2;
            top.y = eye_top.y - offset * h;
            bottom.y = top.y + h;
        } else {
            // Here marginY and marginX must differ. The window is sized so that fraction
            // marginX of its height falls on y 178 and fraction marginY falls on y 278.
            // E.g. 0.7 and 0.45 give h = 100 / 0.25 = 400.
            h = (eye_bottom.y - PLOT_BASELINE_Y) / (io.calrivel.sizechooser.SizeSelection.marginY
                    - io.calrivel.sizechooser.SizeSelection.marginX);
            w = h * ratio;
            // Continuing the 0.7/0.45 example: bottom.y = 278 + 0.3 × 400 = 398, and top.y = −2.
            // Then −2 + 0.7 × 400 lands on 278 and −2 + 0.45 × 400 lands on 178.
            bottom.y = eye_bottom.y
                    + (1 - io.calrivel.sizechooser.SizeSelection.marginY) * h;
            bottom.x = eye_ctr.x + w / 2;
            top.y = bottom.y - h;
            top.x = eye_ctr.x - w / 2;
        }
        // The source rectangle is truncated to whole pixels. wndRect places the same w × h area at
        // (pad, pad) in the output, so drawBitmap scales it one to one.
        Rect srcRect = new Rect((int) top.x,
                (int) top.y, (int) bottom.x, (int) bottom.y);
        RectF wndRect = new RectF(pad, pad, w + pad, h + pad);
        Bitmap dst = Bitmap.createBitmap((int) w + 2 * pad, (int) h + 2 * pad, Bitmap.Config.ARGB_8888);
        Paint darkDashPaint = new Paint();
        Paint eyeBandPaint = new Paint();
        Paint measurePaint = new Paint();
        Paint framePaint = new Paint();
        Paint hintPaint = new Paint();
        Paint backgroundPaint = new Paint();
        Paint lightDashPaint = new Paint();
        framePaint.setStrokeWidth(1.0f);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.BLACK);
        eyeBandPaint.setStyle(Paint.Style.FILL);
        eyeBandPaint.setAntiAlias(true);
        eyeBandPaint.setColor(Color.argb(64, 0xff, 0xff, 0xff));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(bgcolor);
        darkDashPaint.setStrokeWidth(1.0f);
        // Both dash paints use 8 on and 8 off. The white one has phase 8, so it fills the gaps of
        // the dark one. Each guide line is drawn with both paints, giving an alternating dark and
        // white line that stays visible on any background.
        DashPathEffect darkDash = new DashPathEffect(new float[]{8, 8}, 0);
        darkDashPaint.setPathEffect(darkDash);
        darkDashPaint.setStyle(Paint.Style.STROKE);
        darkDashPaint.setAntiAlias(true);
        darkDashPaint.setColor(Color.DKGRAY);
        lightDashPaint.setStrokeWidth(1.0f);
        DashPathEffect lightDash = new DashPathEffect(new float[]{8, 8}, 8);
        lightDashPaint.setPathEffect(lightDash);
        lightDashPaint.setStyle(Paint.Style.STROKE);
        lightDashPaint.setAntiAlias(true);
        lightDashPaint.setColor(Color.WHITE);
        hintPaint.setColor(textcolor);
        hintPaint.setFakeBoldText(true);
        hintPaint.setAntiAlias(true);
        measurePaint.setFilterBitmap(true);
        // Text height scales with the window width, using 1/14 in crop-level mode and 1/16
        // otherwise, the same split as the padding.
        hintPaint.setTextSize(wndRect.width()
                / (showCropLevel ? 14 : 16));
        measurePaint.setColor(textcolor);
        measurePaint.setAntiAlias(true);
        measurePaint.setFilterBitmap(true);
        measurePaint.setStrokeWidth(1.0f);
        measurePaint.setTextSize(wndRect.width()
                / (showCropLevel ? 14 : 16));
        Canvas canvas = new Canvas(dst);
        // The background fill comes first so transparent parts of src, or parts of the window
        // outside src, show bgcolor.
        canvas.drawRect(wndRect, backgroundPaint);
        canvas.drawBitmap(src, srcRect, wndRect, null);
        if (!paint_overlay) {
            return dst;
        } else {
            canvas.drawRect(wndRect, framePaint);
            float cx = ((wndRect.right - wndRect.left) / 2) + wndRect.left;
            float top_y = wndRect.top;
            float bot_y = wndRect.bottom;
            float eye_y = wndRect.top;
            // For a ratio of 0.8 or more this produces the same value computed earlier. Either way
            // the overlay lines use the margin that placed the crop.
            if (!(io.calrivel.sizechooser.SizeSelection.ratio < 0.8)) {
                offset = (1 - io.calrivel.sizechooser.SizeSelection.ratio) / 2;
            }
            // This branch handles head mode: lines at fraction offset and offset + ratio of the
            // window height. With h 400, offset 0.1 and ratio 0.5, they fall 40 and 240 px below
            // the window top.
            if (io.calrivel.sizechooser.SizeSelection.marginY == 0f) {
                eye_y += wndRect.height() * offset;
                bot_y = eye_y
                        + wndRect.height() * io.calrivel.sizechooser.SizeSelection.ratio;
            }
            if (io.calrivel.sizechooser.SizeSelection.marginY == 0f) {
                canvas.drawLine(wndRect.left,
                        top_y + wndRect.height() * offset,
                        wndRect.right,
                        top_y + wndRect.height() * offset,
                        darkDashPaint);
                canvas.drawLine(wndRect.left,
                        bot_y,
                        wndRect.right,
                        bot_y, darkDashPaint);
                canvas.drawLine(wndRect.left,
                        top_y + wndRect.height() * offset,
                        wndRect.right,
                        top_y + wndRect.height() * offset,
                        lightDashPaint);
                canvas.drawLine(wndRect.left,
                        bot_y,
                        wndRect.right,
                        bot_y, lightDashPaint);
                // Short tick marks sit inside the left border, from 20% to 80% of its width, at
                // both head lines.
                canvas.drawLine(wndRect.left * 0.2f,
                        top_y + wndRect.height() * offset,
                        wndRect.left * 0.8f,
                        top_y + wndRect.height() * offset, measurePaint);
                canvas.drawLine(wndRect.left * 0.2f,
                        bot_y,
                        wndRect.left * 0.8f,
                        bot_y, measurePaint);
                // The face oval is centred horizontally and spans the head lines vertically. Its
                // half-width is 0.35 of the head height, so a 200 px head gives a 140 px wide
                // oval.
                float elps_w = ((bot_y) - (top_y + wndRect.height() * offset)) * 0.35f;
                RectF elps_rect = new RectF(cx - elps_w, top_y
                        + wndRect.height() * offset, cx + elps_w, bot_y);
                canvas.drawOval(elps_rect, darkDashPaint);
                canvas.drawOval(elps_rect, lightDashPaint);
                Rect labelBounds = new Rect();
                // The label shows the head ratio as a percentage, for example 0.5 becomes 50%. It
                // is rendered into a small bitmap with 4 px of slack and rotated a quarter turn
                // counter-clockwise so it reads vertically.
                String rotStr = hint_head + ": "
                        + Math.round(io.calrivel.sizechooser.SizeSelection.ratio * 100)
                        + "%";
                measurePaint.getTextBounds(rotStr, 0, rotStr.length(), labelBounds);
                Bitmap labelBitmap = Bitmap.createBitmap(
                        labelBounds.width() + 4,
                        labelBounds.height() + 4,
                        Bitmap.Config.ARGB_8888);
                Canvas labelCanvas = new Canvas(labelBitmap);
                labelCanvas.drawText(rotStr, 0, labelCanvas.getHeight(), measurePaint);
                labelBitmap = com.jni.bitmap_operations.BitmapOperations.rotateCcw90(labelBitmap);
                // The vertical measure line beside the label is split into two segments that stop
                // 0.6 of the label height from the window centre, leaving a gap where the label is
                // drawn.
                canvas.drawLine(wndRect.left - labelBitmap.getWidth(),
                        top_y
                                + wndRect.height() * offset,
                        wndRect.left - labelBitmap.getWidth(),
                        wndRect.centerY() - (labelBitmap.getHeight() * 0.6f)
                                - pad, measurePaint);
                canvas.drawLine(wndRect.left - labelBitmap.getWidth(),
                        wndRect.centerY() + labelBitmap.getHeight() * 0.6f
                                - pad,
                        wndRect.left - labelBitmap.getWidth(),
                        bot_y, measurePaint);
                canvas.drawBitmap(labelBitmap, wndRect.left - labelBitmap.getWidth() * 1.5f,
                        wndRect.centerY() - labelBitmap.getHeight() / 2 - pad,
                        null);
            } else {
                // This branch handles chin mode: a dashed line at fraction marginY of the window
                // height. The chin hint is centred just below it, offset by the text height plus 5
                // px.
                float line_y = wndRect.top + (wndRect.height() * io.calrivel.sizechooser.SizeSelection.marginY);
                canvas.drawLine(
                        wndRect.left, line_y,
                        wndRect.right, line_y, darkDashPaint);
                Rect rcTextDimensions = new Rect();
                hintPaint.getTextBounds(hint_chin, 0, hint_chin.length(), rcTextDimensions);
                canvas.drawText(hint_chin,
                        wndRect.centerX() - rcTextDimensions.width() / 2,
                        (int) (wndRect.top + wndRect.height() * io.calrivel.sizechooser.SizeSelection.marginY
                                + rcTextDimensions.height() + 5), hintPaint);
                // The arc is the lower part of an oval from 30° to 150°, measured clockwise from 3
                // o'clock. Its box spans the middle 40% of the width and goes from 0.8 × line_y
                // down to the chin line.
                canvas.drawArc(
                        new RectF(wndRect.left + wndRect.width() * 0.3f, line_y * 0.8f,
                                wndRect.right
                                        - wndRect.width() * 0.3f, line_y),
                        30.0f,
                        120.0f,
                        false, darkDashPaint);
            }
            if (io.calrivel.sizechooser.SizeSelection.marginX != 0f) {
                // The highlighted band spans ±0.05 of the window height around the marginX
                // fraction: height 400 and 0.45 give rows 160 to 200 from the window top. Fill is
                // white at alpha 64.
                float eye_y0 = wndRect.top
                        + wndRect.height() * (io.calrivel.sizechooser.SizeSelection.marginX - 0.05f);
                float eye_y1 = wndRect.top
                        + wndRect.height() * (0.05f + io.calrivel.sizechooser.SizeSelection.marginX);
                canvas.drawRect(wndRect.left, eye_y0, wndRect.right, eye_y1, eyeBandPaint);
                Rect rcTextDimensions = new Rect();
                hintPaint.getTextBounds(hint_eyes, 0, hint_eyes.length(), rcTextDimensions);
                // The eye hint is vertically centred on the marginX line, and its y is truncated
                // to a whole pixel. The lower tick mark and measure line end at that same y.
                float txt_y = (int) (wndRect.top + wndRect.height()
                        * io.calrivel.sizechooser.SizeSelection.marginX + rcTextDimensions.height() / 2f);
                canvas.drawText(hint_eyes, wndRect.left + 5, txt_y, hintPaint);
                // The upper tick sits at y pad, the window top, so the measurement runs from the
                // top edge to the eye line.
                canvas.drawLine(wndRect.left * 0.2f,
                        pad,
                        wndRect.left * 0.8f,
                        pad, measurePaint);
                canvas.drawLine(wndRect.left * 0.2f,
                        txt_y,
                        wndRect.left * 0.8f,
                        txt_y, measurePaint);
                Rect labelBounds = new Rect();
                // The label text is marginX as a rounded percentage, for example 0.45 becomes 45%.
                // The label is centred at half of the eye band's lower edge.
                String rotStr = String.valueOf(Math.round(io.calrivel.sizechooser.SizeSelection.marginX * 100)) + "%";
                measurePaint.getTextBounds(rotStr, 0, rotStr.length(), labelBounds);
                Bitmap labelBitmap = Bitmap.createBitmap(
                        labelBounds.width() + 4,
                        labelBounds.height() + 4,
                        Bitmap.Config.ARGB_8888);
                Canvas labelCanvas = new Canvas(labelBitmap);
                labelCanvas.drawText(rotStr, 0, labelCanvas.getHeight(), measurePaint);
                labelBitmap = com.jni.bitmap_operations.BitmapOperations.rotateCcw90(labelBitmap);
                canvas.drawLine(wndRect.left - labelBitmap.getWidth(),
                        pad,
                        wndRect.left - labelBitmap.getWidth(),
                        eye_y1 / 2 - (labelBitmap.getHeight() * 0.6f),
                        measurePaint);
                canvas.drawLine(wndRect.left - labelBitmap.getWidth(),
                        eye_y1 / 2 + labelBitmap.getHeight() * 0.6f,
                        wndRect.left - labelBitmap.getWidth(),
                        txt_y, measurePaint);
                canvas.drawBitmap(labelBitmap, wndRect.left - labelBitmap.getWidth() * 1.5f,
                        eye_y1 / 2 - labelBitmap.getHeight() / 2,
                        null);
            }
            // The bottom and side labels are drawn only when both heightLabel and widthLabel are
            // set.
            if (io.calrivel.sizechooser.SizeSelection.heightLabel != null && io.calrivel.sizechooser.SizeSelection.widthLabel != null) {
                Rect widthBounds = new Rect();
                Rect heightBounds = new Rect();
                measurePaint.getTextBounds(io.calrivel.sizechooser.SizeSelection.widthLabel, 0, io.calrivel.sizechooser.SizeSelection.widthLabel.length(), widthBounds);
                // The width label is centred under the window, and a horizontal line runs from the
                // left border to the right edge with a gap of 0.6 × the text width on each side of
                // centre.
                canvas.drawLine(pad,
                        wndRect.bottom + widthBounds.height(),
                        wndRect.centerX() - widthBounds.width() * 0.6f,
                        wndRect.bottom + widthBounds.height(), measurePaint);
                canvas.drawLine(wndRect.centerX() + widthBounds.width() * 0.6f,
                        wndRect.bottom + widthBounds.height(),
                        wndRect.right,
                        wndRect.bottom + widthBounds.height(), measurePaint);
                canvas.drawText(io.calrivel.sizechooser.SizeSelection.widthLabel, wndRect.centerX() - widthBounds.width() / 2,
                        wndRect.bottom + widthBounds.height() * 1.5f, measurePaint);
                measurePaint.getTextBounds(io.calrivel.sizechooser.SizeSelection.heightLabel, 0, io.calrivel.sizechooser.SizeSelection.heightLabel.length(), heightBounds);
                // The height label is rotated like the other vertical labels and drawn just right
                // of the window. It is flanked by a vertical line from the window top to the
                // bottom, broken around the label.
                Bitmap labelBitmap = Bitmap.createBitmap(
                        heightBounds.width() + 4,
                        heightBounds.height() + 4,
                        Bitmap.Config.ARGB_8888
                );
                Canvas labelCanvas = new Canvas(labelBitmap);
                labelCanvas.drawText(io.calrivel.sizechooser.SizeSelection.heightLabel, 0, labelCanvas.getHeight(), measurePaint);
                labelBitmap = com.jni.bitmap_operations.BitmapOperations.rotateCcw90(labelBitmap);
                canvas.drawLine(wndRect.right + labelBitmap.getWidth() / 1.5f,
                        wndRect.top,
                        wndRect.right + labelBitmap.getWidth() / 1.5f,
                        wndRect.centerY() - (labelBitmap.getHeight() * 0.6f),
                        measurePaint);
                canvas.drawLine(wndRect.right + labelBitmap.getWidth() / 1.5f,
                        wndRect.centerY() + labelBitmap.getHeight() * 0.6f,
                        wndRect.right + labelBitmap.getWidth() / 1.5f,
                        wndRect.bottom,
                        measurePaint);
                canvas.drawBitmap(labelBitmap, wndRect.right,
                        wndRect.centerY() - labelBitmap.getHeight() / 2,
                        null);
            }
        }
        return dst;
    }

    /**
     * Flips are applied first via native helpers. Each flip negates the angle, because a mirror
     * reverses the sense of rotation, so two flips cancel out. The output always has the input's
     * dimensions in ARGB_8888: rotated content past the edges is cut off and uncovered corners
     * stay transparent.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, float angle, float zoom, boolean flip_h, boolean flip_v) {
        if (bmp == null) {
            return null;
        }
        Bitmap result;
        Matrix mat = new Matrix();
        mat.reset();
        if (flip_v) {
            angle = -angle;
            bmp = com.jni.bitmap_operations.BitmapOperations.flipVertical(bmp);
        }
        if (flip_h) {
            angle = -angle;
            bmp = com.jni.bitmap_operations.BitmapOperations.flipHorizontal(bmp);
        }
        result = Bitmap.createBitmap(
                bmp.getWidth(),
                bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // Zoom is applied only with a non-zero angle. For example, angle 0 with zoom 2 draws the
        // image unscaled. Both operations pivot on the centre.
        if (angle != 0) {
            mat.postRotate(angle, result.getWidth() / 2, result.getHeight() / 2);
            mat.postScale(zoom, zoom, result.getWidth() / 2, result.getHeight() / 2);
        }
        Paint pnt = new Paint(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(bmp, mat, pnt);
        // result is always a fresh bitmap, so this always recycles the bitmap that was drawn from.
        // Without flips that is the caller's bitmap.
        if (bmp != result) {
            recycleBitmap(bmp);
        }
        return result;
    }

    /**
     * Modifies mask in place and returns it, so mask must be mutable for the Canvas. DST_IN
     * multiplies each mask pixel's alpha by the alpha of src scaled to the mask size, and src's
     * colours are discarded.
     */
    public static Bitmap maskBitmap(Bitmap src, Bitmap mask) {
        Canvas canvas = new Canvas(mask);
        Paint pnt = new Paint();
        pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Rect rcSrc = new Rect();
        rcSrc.set(0, 0, src.getWidth(), src.getHeight());
        Rect rcDst = new Rect();
        rcDst.set(0, 0, mask.getWidth(), mask.getHeight());
        canvas.drawBitmap(src, rcSrc, rcDst, pnt);
        return mask;
    }

    /**
     * The bounds pass gives calculateSampleSize the original size. After the sampled decode,
     * outWidth and outHeight hold the decoded size. For example, 4000×3000 with target 1000
     * decodes at sample 2 to 2000×1500. The longer side is then divided by 1000, giving factor 2
     * and a 1000×750 result. Images already within the target are returned unscaled. A failed
     * decode surfaces as a thrown error, not null.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int targetWidth) throws Throwable {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream iStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(iStream, null, options);
        ImageUtils.closeQuietly(iStream);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = calculateSampleSize(options, targetWidth, targetWidth);
        iStream = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options);
        ImageUtils.closeQuietly(iStream);
        int h = options.outHeight;
        int w = options.outWidth;
        int maxsize = targetWidth;
        if (w <= maxsize && h <= maxsize) {
            return bmp;
        }
        float divFactor = ((float) w > h) ? w : h;
        float factor;
        factor = divFactor / (float) maxsize;
        int dstWidth = Math.round(w / factor);
        int dstHeight = Math.round(h / factor);
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
        BitmapUtils.recycleBitmap(bmp);
        return scaledBmp;
    }

    /**
     * Accepts null, so callers can recycle optional bitmaps without checking.
     */
    public static void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * Returns null if the file cannot be opened or reopened. The sample size limits the decode to
     * about 2400 px per side, but it is halved when that would leave a side under 1200. enlarge
     * forces sample 1 and turns off density scaling. The result is requested as mutable in the
     * given config.
     */
    public static Bitmap decodeFileBitmap(File src, boolean enlarge, Bitmap.Config quality) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            Diagnostics.logError(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(fileInputStream, null, options);
            ImageUtils.closeQuietly(fileInputStream);
            int min_edge = 2400;
            int factor = calculateSampleSizeWithMin(options, min_edge, min_edge);
            if (enlarge) {
                factor = 1;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = factor;
            options2.inMutable = true;
            options2.inScaled = !enlarge;
            options2.inPreferredConfig = quality;
            fileInputStream = new FileInputStream(src);
            Bitmap bmp = BitmapFactory.decodeStream(fileInputStream, null, options2);
            ImageUtils.closeQuietly(fileInputStream);
            return bmp;
        } catch (IOException e) {
            Diagnostics.logError(e);
            return null;
        }
    }

    /**
     * The image is decoded at full resolution (sample 1) and then rescaled by screen DPI over the
     * image's stored DPI. For example, 320 over 160 doubles each side. No rescale happens when
     * either value is missing (non-positive) or the two are equal.
     */
    public static Bitmap loadBitmapForScreen(Context context, Uri uri) {
        boolean shouldScale = true;
        Bitmap bmp = loadBitmapLimited(context, uri, shouldScale, Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            return null;
        }
        int screenW = io.calrivel.sizechooser.SizeUtils.loadDpi(context);
        int currentW = PngDpi.readDpi(context, uri);
        if (screenW > 0 && currentW > 0 && screenW != currentW) {
            float factor = (float) screenW / currentW;
            int scaledW = Math.round(bmp.getWidth() * factor);
            int scaledH = Math.round(bmp.getHeight() * factor);
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, scaledW, scaledH, true);
            bmp.recycle();
            bmp = scaledBmp;
        }
        return bmp;
    }

    public static Bitmap loadBitmapResized(Context context, Uri uri, int width, int height, Bitmap.Config quality) throws IOException {
        // Each limit is capped at 1080. A non-positive request falls back to 320 scaled by
        // ScreenScale.
        int maxTexture = Math.min(width, 1080);
        int maxTextureH = Math.min(height, 1080);
        if (maxTexture <= 0) {
            maxTexture = (int) io.calrivel.global.ScreenScale.scaleWidth(320f);
        }
        if (maxTextureH <= 0) {
            maxTextureH = (int) io.calrivel.global.ScreenScale.scaleHeight(320f);
        }
        InputStream fileInputStream = context.getContentResolver().openInputStream(uri);
        int[] size = readImageSize(fileInputStream);
        ImageUtils.closeQuietly(fileInputStream);
        int w = size[0];
        int h = size[1];
        int limit_w = maxTexture;
        int limit_h = maxTextureH;
        // This can only be true if ScreenScale returned a value below 1. In that case the limits
        // become the image's own size.
        if (maxTexture == 0 || maxTextureH == 0) {
            limit_w = w;
            limit_h = h;
        }
        Bitmap bmp = loadBitmapWithSize(context, uri, false, quality, limit_w, limit_h);
        // One ratio fits both sides inside the limits. A 4000×3000 source with 1080 limits decodes
        // at sample 2 to 2000×1500. The ratio is max(3.70, 2.78) = 3.70, giving a 1080×810 result.
        float scale_ratio = Math.max((float) w / (float) limit_w, (float) h / (float) limit_h);
        int dstWidth = (int) ((float) w / scale_ratio);
        int dstHeight = (int) ((float) h / scale_ratio);
        if (dstWidth <= 0) {
            dstWidth = (int) io.calrivel.global.ScreenScale.scaleWidth(320f);
        }
        if (dstHeight <= 0) {
            dstHeight = (int) io.calrivel.global.ScreenScale.scaleHeight(320f);
        }
        // Odd sizes are rounded up to even, for example 811 becomes 812. The result can therefore
        // exceed the limit by one pixel.
        if (dstWidth % 2 != 0) {
            dstWidth++;
        }
        if (dstHeight % 2 != 0) {
            dstHeight++;
        }
        try {
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
            if (scaledBmp != bmp) {
                BitmapUtils.recycleBitmap(bmp);
            }
            return scaledBmp;
        } catch (Throwable t) {
            Diagnostics.logError(t);
            return bmp;
        }
    }

    /**
     * The loop compares half the size to the limit, so it stops once the decoded sides are at most
     * twice the limit. A single halving then applies if either decoded side would fall below 1200.
     * For example, 3000×2000 with limit 2400 reaches sample 2, but 2000 / 2 = 1000 is under 1200,
     * so it returns 1. Within the limits the result is 1.
     */
    public static int calculateSampleSizeWithMin(BitmapFactory.Options options, int limit_w, int limit_h) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int min_w = 1200;
        int min_h = 1200;
        if (height > limit_h || width > limit_w) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            inSampleSize = 2;
            while (((halfHeight / inSampleSize) > limit_h)
                    || ((halfWidth / inSampleSize) > limit_w)) {
                inSampleSize *= 2;
            }
            if (((width / inSampleSize) < min_w)
                    || ((height / inSampleSize) < min_h)) {
                inSampleSize /= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * With limit 480, a 4000×3000 image goes through samples 2, 4 and 8, then halves back to 4
     * because 4000 / 8 is under 1200. It decodes at 1000×750. A null decode becomes an
     * IOException.
     */
    public static Bitmap loadBitmapSampled(Context context, Uri uri, Bitmap.Config quality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream iStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(iStream, null, options);
        ImageUtils.closeQuietly(iStream);
        int maxsize = 480;
        options.inSampleSize = calculateSampleSizeWithMin(options, maxsize, maxsize);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = quality;
        iStream = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options);
        ImageUtils.closeQuietly(iStream);
        if (bmp == null) {
            throw new IOException("Bitmap is null.");
        }
        return bmp;
    }

    /**
     * This is the content-URI counterpart of decodeFileBitmap: the same 2400/1200 sampling, a
     * mutable result and the enlarge override. It leaves density scaling at the default. A missing
     * stream is logged and returns null.
     */
    public static Bitmap loadBitmapLimited(Context context, Uri uri, boolean enlarge, Bitmap.Config quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream iStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(iStream, null, options);
            ImageUtils.closeQuietly(iStream);
            int min_edge = 2400;
            int factor = calculateSampleSizeWithMin(options, min_edge, min_edge);
            if (enlarge) {
                factor = 1;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = factor;
            options2.inMutable = true;
            options2.inPreferredConfig = quality;
            iStream = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options2);
            ImageUtils.closeQuietly(iStream);
            // ARGB_8888 results are flagged as having alpha so later drawing keeps their
            // transparency.
            if (quality == Bitmap.Config.ARGB_8888 && bmp != null
                    && !bmp.isRecycled()) {
                bmp.setHasAlpha(true);
            }
            return bmp;
        } catch (IOException e) {
            Diagnostics.logError(e);
            return null;
        }
    }

    /**
     * Sampling uses the caller's limits instead of 2400. The result is not requested as mutable.
     * enlarge both forces sample 1 and disables density scaling.
     */
    public static Bitmap loadBitmapWithSize(Context context, Uri uri, boolean enlarge, Bitmap.Config quality, int limit_w, int limit_h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream iStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(iStream, null, options);
            ImageUtils.closeQuietly(iStream);
            int factor = calculateSampleSizeWithMin(options, limit_w, limit_h);
            if (enlarge) {
                factor = 1;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = factor;
            options2.inPreferredConfig = quality;
            options2.inScaled = !enlarge;
            iStream = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options2);
            ImageUtils.closeQuietly(iStream);
            return bmp;
        } catch (IOException e) {
            Diagnostics.logError(e);
            return null;
        }
    }

    /**
     * fast is passed as decodeFileBitmap's enlarge flag, so it means full resolution with no
     * density scaling. An immutable decode is copied through reloadBitmapThroughFile, which
     * recycles it and returns a mutable bitmap, or null on failure.
     */
    public static Bitmap loadBitmapFromFile(Context context, File src, boolean fast, Bitmap.Config quality) {
        Bitmap bmp = decodeFileBitmap(src, fast, quality);
        if (quality == Bitmap.Config.ARGB_8888 && bmp != null && !bmp.isMutable()) {
            bmp.setHasAlpha(true);
        }
        if (bmp != null && !bmp.isMutable()) {
            bmp = reloadBitmapThroughFile(context, bmp);
        }
        return bmp;
    }

    // Scales the bitmap down to 100px width and reports whether any pixel is not fully opaque.
    public static boolean hasTransparency(Bitmap bmp) {
        int originWidth = bmp.getWidth();
        int originHeight = bmp.getHeight();
        int maxWidth = 100;
        // Uses integer maths: 1000×500 gives a 100×50 sample. The source height × 100 must be at
        // least its width, or the sample height is 0 and createBitmap throws.
        int maxHeight = originHeight * maxWidth / originWidth;
        Bitmap dstBmp = Bitmap.createBitmap(
                maxWidth,
                maxHeight,
                Bitmap.Config.ARGB_8888);
        Canvas dstCanvas = new Canvas(dstBmp);
        Paint pnt = new Paint();
        pnt.setFilterBitmap(true);
        pnt.setAntiAlias(false);
        // SRC mode copies alpha directly instead of blending over the empty target, so
        // transparency survives the downscale. Filtering averages neighbours, so a single
        // partially transparent sample pixel is enough to report true.
        pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Rect rcSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Rect rcDst = new Rect(0, 0, maxWidth, maxHeight);
        dstCanvas.drawBitmap(bmp, rcSrc, rcDst, pnt);
        boolean hasTransparency = false;
        int[] dat = new int[maxWidth * maxHeight];
        dstBmp.getPixels(dat, 0, dstBmp.getWidth(), 0, 0, dstBmp.getWidth(), dstBmp.getHeight());
        for (int colorDat : dat) {
            // The unsigned shift isolates the top alpha byte as 0–255, with no sign extension.
            int alpha = colorDat >>> 24;
            if (alpha != 255) {
                hasTransparency = true;
                break;
            }
        }
        recycleBitmap(dstBmp);
        System.gc();
        return hasTransparency;
    }

    /**
     * The stored DPI converts pixels to a size at maxValue DPI. For example, 600×400 at 300 DPI
     * with maxValue 150 becomes 300×200. A maxValue of 0 uses the image's own DPI (factor 1). A
     * non-positive DPI leaves the raw pixel size. An unopenable URI returns {−1, −1}.
     */
    public static int[] getImageSize(Context context, Uri uri, int maxValue) {
        int fixedWidth = PngDpi.readDpi(context, uri);
        if (maxValue == 0) {
            maxValue = fixedWidth;
        }
        try {
            InputStream fileInputStream = context.getContentResolver().openInputStream(uri);
            int[] size = readImageSize(fileInputStream);
            if (fixedWidth > 0) {
                size[0] = Math.round(size[0] * maxValue / (float) fixedWidth);
                size[1] = Math.round(size[1] * maxValue / (float) fixedWidth);
            }
            ImageUtils.closeQuietly(fileInputStream);
            return size;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new int[]{-1, -1};
    }

    /**
     * Bounds-only decode. Any exception, or a stream the decoder cannot read, leaves −1 in both
     * slots. The caller owns the stream and must close it.
     */
    private static int[] readImageSize(InputStream fileInputStream) {
        int[] size = {-1, -1};
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            o.inScaled = false;
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, o);
            size[0] = o.outWidth;
            size[1] = o.outHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns the largest power of two for which both decoded sides stay at least the target. For
     * example, 4000×3000 with target 1000 returns 2 (2000×1500), because sample 4 would give 750
     * rows. An image already within the target returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= targetHeight
                    && halfWidth / inSampleSize >= targetWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A missing file gives {0, 0}, while an unreadable image gives readImageSize's {−1, −1}.
     * Callers can tell the two cases apart.
     */
    public static int[] readImageSizeFromPath(String imgPath) {
        int w = 0;
        int h = 0;
        try {
            InputStream fileInputStream = new FileInputStream(imgPath);
            int[] size = readImageSize(fileInputStream);
            ImageUtils.closeQuietly(fileInputStream);
            w = size[0];
            h = size[1];
        } catch (FileNotFoundException e) {
            return new int[]{0, 0};
        }
        return new int[]{w, h};
    }
}
