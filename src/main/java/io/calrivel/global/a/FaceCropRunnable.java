/*
 * Places the crop frame for BaseCropActivity. run captures the crop view's image matrix and then,
 * on the activity's handler, cropCenter puts a centred frame of the SizeSelection aspect. When a
 * face was found, applyFaceCrop then animates the frame toward one fitted around the head. Every
 * face-frame step goes through clampCrop, which keeps the frame inside the image, rebuilds the
 * CropOverlay, replaces the view's overlays and redraws. State is shared through the owner's
 * fields and the static SizeSelection.
 */
package io.calrivel.global.a;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.face.Landmark;

import io.calrivel.global.utils.BitmapCache;
import io.calrivel.sizechooser.SizeSelection;

class FaceCropRunnable implements Runnable {

    /**
     * The owner's sourceBitmap, detectedFace, cropView and edge animators are read and written
     * directly.
     */
    final BaseCropActivity owner;
    /**
     * Taken from the crop view in run and passed to every overlay setup.
     */
    Matrix imageMatrix;
    float scale;
    /**
     * True only while clampCrop rebuilds the overlay.
     */
    boolean cropping;

    FaceCropRunnable(BaseCropActivity owner) {
        this.owner = owner;
        scale = 1f;
        cropping = false;
    }

    /**
     * Computes a target frame from detectedFace and animates toward it. The face box is grown to
     * the head: the top is raised by height/3.5 (not above 0) and the height is multiplied by
     * 1.35. Example: a face at (100,200) of 200×280 gives tl (100,120), height 378, centre
     * (200,309) and br (300,498).
     */
    final void applyFaceCrop() {
        final float ratio = (float) SizeSelection.scaledWidth / (float) SizeSelection.scaledHeight;
        final PointF min = new PointF();
        final PointF max = new PointF();
        PointF ctr = new PointF();
        PointF tl = new PointF();
        PointF br = new PointF();

        tl.x = owner.detectedFace.getPosition().x;
        tl.y = owner.detectedFace.getPosition().y - owner.detectedFace.getHeight() / 3.5f;
        tl.y = Math.max(0, tl.y);
        float height = owner.detectedFace.getHeight() * 1.35f;
        float halfWidth = owner.detectedFace.getWidth() / 2.0f;
        ctr.x = tl.x + halfWidth;
        ctr.y = tl.y + height / 2.0f;
        br.x = tl.x + halfWidth * 2.0f;
        br.y = tl.y + height * 1.1f;
        br.y = Math.min(tl.y + height, br.y);
        float paddingPercent = 0.1f;
        // The top padding is 10% of the frame height for ratios below 0.8, otherwise (1-ratio)/2,
        // so 0.9 gives 0.05.
        if (SizeSelection.ratio < 0.8) {
            paddingPercent = 0.1f;
        } else {
            paddingPercent = (1.0f - SizeSelection.ratio) / 2.0f;
        }
        // Without margins the frame is the head height divided by SizeSelection.ratio, with the
        // width taken from the aspect. In the example with ratio 0.62 and a 1:1 aspect this gives
        // a height of about 609.7, x from about -104.8 to 504.8 and a top of about 59.
        if (SizeSelection.marginY == 0.0f && SizeSelection.marginX == 0.0f) {
            float cropHeight = height / SizeSelection.ratio;
            min.x = ctr.x - cropHeight * ratio / 2.0f;
            max.x = ctr.x + cropHeight * ratio / 2.0f;
            min.y = tl.y - paddingPercent * cropHeight;
            max.y = min.y + cropHeight;
        } else {
            // With margins the frame is sized so the eye line sits at marginX and the head bottom
            // at marginY of its height. eyeY starts at marginX of the head height below the head
            // top.
            float eyeY = tl.y + height * SizeSelection.marginX;

            // Landmark types 4 and 10 are the eyes
            for (Landmark l : owner.detectedFace.getLandmarks()) {
                if (l.getType() == Landmark.LEFT_EYE || l.getType() == Landmark.RIGHT_EYE) {
                    eyeY = l.getPosition().y;
                    break;
                }
            }
            float cropHeight = (br.y - eyeY) /
                    (SizeSelection.marginY - SizeSelection.marginX);
            max.y = br.y + cropHeight * (1.0f - SizeSelection.marginY);
            max.x = ctr.x + (cropHeight * ratio / 2.0f);
            min.y = max.y - cropHeight;
            min.x = ctr.x - (cropHeight * ratio / 2.0f);
        }
        final cropimage.CropOverlay cropRect = new cropimage.CropOverlay(owner.cropView, cropimage.CropOverlay.HANDLE_SIZE);
        int w = owner.sourceBitmap.getWidth();
        int h = owner.sourceBitmap.getHeight();
        final Rect displayRect = new Rect(0, 0, w, h);
        final PointF animTopLeft = new PointF();
        final PointF animBottomRight = new PointF();
        // Left and top grow from 0 while right and bottom start at the target width and height, so
        // the frame begins at full size in the top-left corner and slides into place.
        owner.animLeft.setFloatValues(0.0f, min.x);
        owner.animTop.setFloatValues(0.0f, min.y);
        owner.animRight.setFloatValues(max.x - min.x, max.x);
        owner.animBottom.setFloatValues(max.y - min.y, max.y);
        owner.animLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        owner.animTop.setInterpolator(new AccelerateDecelerateInterpolator());
        owner.animRight.setInterpolator(new AccelerateDecelerateInterpolator());
        owner.animBottom.setInterpolator(new AccelerateDecelerateInterpolator());
        owner.animLeft.setDuration(owner.animationDuration());
        owner.animTop.setDuration(owner.animationDuration());
        owner.animRight.setDuration(owner.animationDuration());
        owner.animBottom.setDuration(owner.animationDuration());
        // Each update writes one coordinate into the shared points and redraws through clampCrop.
        owner.animLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animTopLeft.x = (Float) animation.getAnimatedValue();
                clampCrop(animTopLeft, animBottomRight, ratio, displayRect, cropRect, true);
            }
        });
        owner.animTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animTopLeft.y = (Float) animation.getAnimatedValue();
                clampCrop(animTopLeft, animBottomRight, ratio, displayRect, cropRect, true);
            }
        });
        owner.animRight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animBottomRight.x = (Float) animation.getAnimatedValue();
                clampCrop(animTopLeft, animBottomRight, ratio, displayRect, cropRect, true);
            }
        });
        owner.animBottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animBottomRight.y = (Float) animation.getAnimatedValue();
                clampCrop(animTopLeft, animBottomRight, ratio, displayRect, cropRect, true);
            }
        });
        owner.animLeft.start();
        owner.animTop.start();
        owner.animRight.start();
        owner.animBottom.start();
        // These animators are shared and get new listeners on every call, so the listeners are
        // removed after 1500 ms to keep them from stacking.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.animLeft.removeAllUpdateListeners();
                owner.animTop.removeAllUpdateListeners();
                owner.animRight.removeAllUpdateListeners();
                owner.animBottom.removeAllUpdateListeners();
                cropRect.invalidate();
            }
        }, 1500);
    }

    /**
     * Reloads the source if it is missing or recycled. If there is still none, a non-cancelable
     * error finishes the activity. Otherwise the frame is 9/10 of the shorter side, shaped to the
     * aspect and centred. Example: 1000×800 at 3:2 gives 720×480 at (140,160)-(860,640); a 0
     * aspect (free) gives a 720 square.
     */
    final void cropCenter() {
        if (owner.sourceBitmap == null || owner.sourceBitmap.isRecycled()) {
            owner.sourceBitmap =
                    BitmapCache.load(
                            io.calrivel.global.App.AppFiles.croppedFile.getAbsolutePath());
        }
        if (owner.sourceBitmap == null) {
            io.calrivel.global.utils.StateLogger.appendLog("crop bmp null");
            io.calrivel.global.utils.Diagnostics.logError(new Exception("CROP: " + io.calrivel.global.utils.StateLogger.renderReport(owner.getApplicationContext())));
            new AlertDialog
                    .Builder(owner)
                    .setMessage(io.calrivel.global.R.string.error_insufficient_space)
                    .setPositiveButton(io.calrivel.global.R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            owner.finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            cropimage.CropOverlay cropRect = new cropimage.CropOverlay(owner.cropView, cropimage.CropOverlay.HANDLE_SIZE);
            int w = owner.sourceBitmap.getWidth();
            int h = owner.sourceBitmap.getHeight();
            Rect displayRect = new Rect(0, 0, w, h);
            int adjustedHeight = Math.min(w, h) * 9 / 10;
            int adjustedWidth = Math.min(w, h) * 9 / 10;
            if (!(SizeSelection.scaledWidth == 0 || SizeSelection.scaledHeight == 0)) {
                if (SizeSelection.scaledWidth > SizeSelection.scaledHeight) {
                    adjustedWidth = adjustedHeight;
                    adjustedHeight = (adjustedHeight * SizeSelection.scaledHeight) / SizeSelection.scaledWidth;
                } else {
                    adjustedHeight = adjustedWidth;
                    adjustedWidth = (adjustedWidth * SizeSelection.scaledWidth) / SizeSelection.scaledHeight;
                }
            }
            int marginH = (w - adjustedWidth) / 2;
            int marginV = (h - adjustedHeight) / 2;
            RectF rect = new RectF(marginH, marginV, marginH + adjustedWidth, marginV + adjustedHeight);
            cropRect.setup(imageMatrix, displayRect, rect, SizeSelection.certificate, !(SizeSelection.scaledWidth == 0 || SizeSelection.scaledHeight == 0));
            owner.cropView.overlays.clear();
            owner.cropView.addOverlay(cropRect);
        }
    }

    /**
     * For face frames, each edge outside the image is pulled back inside and the adjacent edge
     * moves by the same amount scaled by ratio, so width and height shrink together and the aspect
     * holds. Example: with ratio 1, a left edge of -104.8 becomes 0 and the top moves down 104.8.
     * With false the rect is used unchanged.
     */
    final void clampCrop(PointF min, PointF max, float ratio, Rect displayRect, cropimage.CropOverlay cropRect, boolean isFaceDetectionCrop) {
        cropping = true;
        RectF rect = new RectF(min.x, min.y, max.x, max.y);
        boolean insideBounds = true;
        if (isFaceDetectionCrop) {
            float delta;
            if (rect.left < 0) {
                delta = 0 - rect.left;
                rect.left += delta;
                rect.top += delta / ratio;
                insideBounds = false;
            }
            if (rect.right > displayRect.right) {
                delta = rect.right - displayRect.right;
                rect.right -= delta;
                rect.bottom -= delta / ratio;
                insideBounds = false;
            }
            if (rect.top < 0) {
                delta = -rect.top;
                rect.top += delta;
                rect.left += delta * ratio;
                insideBounds = false;
            }
            if (rect.bottom > displayRect.bottom) {
                delta = rect.bottom - displayRect.bottom;
                rect.bottom -= delta;
                rect.right -= delta * ratio;
                insideBounds = false;
            }
            io.calrivel.global.utils.StateLogger.appendLog("Data: Crop - Face inside bounds: " + insideBounds);
        }
        cropRect.setup(imageMatrix, displayRect, rect, SizeSelection.certificate, !(SizeSelection.scaledWidth == 0 || SizeSelection.scaledHeight == 0));
        owner.cropView.overlays.clear();
        owner.cropView.addOverlay(cropRect);
        cropRect.setFocused(true);
        cropRect.invalidate();
        cropping = false;
    }

    /**
     * Called from cropImage's background job: the matrix is read there and the frame is placed on
     * the UI thread. A face frame also needs a source and a non-zero aspect, because applyFaceCrop
     * divides scaledWidth by scaledHeight.
     */
    @Override
    public void run() {
        imageMatrix = owner.cropView.getImageMatrix();
        scale = 1 / scale;
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                cropCenter();
                if (owner.detectedFace != null && owner.sourceBitmap != null
                        && SizeSelection.scaledWidth != 0 && SizeSelection.scaledHeight != 0) {
                    applyFaceCrop();
                }
            }
        });
    }
}
