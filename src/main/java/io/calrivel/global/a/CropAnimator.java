/*
 * Runs a looping crop demo inside the onboarding screen. It derives a target crop rectangle from
 * the face measurements in BitmapUtils and the current preset, zooms a frame onto it, snaps to it,
 * pulses it and settles it. run() captures the image matrix and posts focusOnFace() to the
 * activity's main handler. focusOnFace() computes startPoint/endPoint and schedules the zoom,
 * crop, pulse, settle and repeat steps on one Handler. Each animation feeds the shared
 * animatedStart/animatedEnd points to cropTo(), which rebuilds the single overlay on the crop
 * view. The loop keeps running only while the activity's crop container is visible.
 */
package io.calrivel.global.a;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import io.calrivel.global.R;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SizeSelection;

import cropimage.CropOverlay;

/**
 * Loops the crop demo. It derives a crop rectangle from the face data in BitmapUtils for the
 * current preset, zooms to it, crops, pulses and settles the frame. It repeats every 5500 ms while
 * the crop container is visible.
 */
class CropAnimator implements Runnable {
  /**
   * Per-frame corner being animated: the X and Y animators' listeners write into animatedStart and
   * animatedEnd, and the end-Y listener passes both to cropTo().
   */
  final PointF animatedEnd = new PointF();
  /**
   * Set to the photo bitmap's size in focusOnFace(); cropTo() clamps against its right and bottom,
   * and zoomToFace() starts from its full width and height.
   */
  final Rect imageBounds = new Rect();
  final PointF animatedStart = new PointF();
  /**
   * Target corners computed in focusOnFace(); zoom, pulse and settle all animate relative to these
   * two points.
   */
  final PointF startPoint = new PointF();
  final PointF endPoint = new PointF();
  final OnboardingActivity activity;
  /**
   * Output aspect ratio, width over height, e.g. 350 / 450 ≈ 0.778; cropTo() uses it to move one
   * edge when it clamps the adjacent edge.
   */
  float scale;
  ValueAnimator startXAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
  ValueAnimator startYAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
  ValueAnimator endXAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
  ValueAnimator endYAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
  CropOverlay lastFrame;
  /**
   * Captured in run() before focusOnFace() is posted, then handed to every frame.setup() call.
   */
  Matrix imageMatrix;
  float zoomFactor = 1f;
  /**
   * Set for the duration of cropTo(); the end-Y update listeners skip their redraw while it is
   * set.
   */
  boolean cropping = false;
  PointF eyeCenter = new PointF();
  PointF faceOrigin = new PointF();
  PointF neckPoint = new PointF();
  PointF cropCenter = new PointF();
  ImageView cropButton;
  /**
   * A new overlay is built on every cycle in focusOnFace(), so each cycle draws into a fresh
   * frame.
   */
  CropOverlay cropFrame;

  CropAnimator(OnboardingActivity activity) {
    this.activity = activity;
  }

  // Animate crop button
  final void showCropButton() {
    // Looked up once and reused on later cycles.
    if (cropButton == null) {
      cropButton = activity.findViewById(R.id.demo_crop_btn);
    }

    // Add effect
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        cropButton.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(),
          R.anim.anim_button_pop));
      }
    }, 400);
  }

  /**
   * Each corner swings 15 px from inside to outside the target: the top-left moves from (x+15,
   * y+15) to (x-15, y-15), so the frame grows from 30 px smaller to 30 px larger per axis and ends
   * where settleFrame() begins.
   */
  final void pulseFrame(int duration) {
    // Shift startPoint
    startXAnimator = ValueAnimator.ofFloat(startPoint.x + 15, startPoint.x - 15);
    startYAnimator = ValueAnimator.ofFloat(startPoint.y + 15, startPoint.y - 15);
    endXAnimator = ValueAnimator.ofFloat(endPoint.x - 15, endPoint.x + 15);
    endYAnimator = ValueAnimator.ofFloat(endPoint.y - 15, endPoint.y + 15);
    startXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startXAnimator.setDuration(duration);
    startYAnimator.setDuration(duration);
    endXAnimator.setDuration(duration);
    endYAnimator.setDuration(duration);
    // The X, start-Y and end-X listeners only store values; the redraw happens once per frame in
    // the end-Y listener.
    startXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.x = (float) animation.getAnimatedValue();
      }
    });

    startYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.y = (float) animation.getAnimatedValue();
      }
    });

    endXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.x = (float) animation.getAnimatedValue();
      }
    });

    endYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.y = (float) animation.getAnimatedValue();
        // Skips this frame's redraw if cropTo() is still in progress.
        if (!cropping) {
          cropTo(animatedStart, animatedEnd, scale, imageBounds, cropFrame, false);
        }
      }
    });

    // All four run with the same duration and interpolator, so the corners move in step.
    startXAnimator.start();
    startYAnimator.start();
    endXAnimator.start();
    endYAnimator.start();
  }

  // Focus on face
  final void focusOnFace() {
    // Stops the cycle once the crop step is hidden; the scheduled repeat re-enters through run(),
    // which checks the same condition.
    if (activity.cropContainer.getVisibility() != View.VISIBLE) {
      return;
    }
    // Crop image
    SizeSelection.freeCrop = false;
    SizeSelection.customSize = true;
    SizeSelection.scaledWidth = activity.cropWidths[activity.demoIndex];
    SizeSelection.scaledHeight = activity.cropHeights[activity.demoIndex];
    SizeSelection.photoWidth = activity.outputWidths[activity.demoIndex];
    SizeSelection.photoHeight = activity.outputHeights[activity.demoIndex];
    SizeSelection.widthLabel = activity.widthLabels[activity.demoIndex];
    SizeSelection.heightLabel = activity.heightLabels[activity.demoIndex];
    SizeSelection.ratio = activity.headRatios[activity.demoIndex];
    SizeSelection.marginX = activity.eyeRatios[activity.demoIndex];
    SizeSelection.marginY = activity.neckRatios[activity.demoIndex];
    SizeSelection.backgroundColor = Color.parseColor(activity.backgroundColors[activity.demoIndex]);
    SizeSelection.photoName = "custom";
    // Example: preset 0 gives 600 / 600 = 1.0; presets 1 and 2 give 350 / 450 ≈ 0.778.
    scale = (float) SizeSelection.photoWidth / SizeSelection.photoHeight;
    // Increase next
    activity.demoIndex++;
    if (activity.demoIndex >= activity.demoCount) {
      activity.demoIndex = 0;
    }

    // Face top left
    faceOrigin.x = BitmapUtils.PLOT_LEFT;
    faceOrigin.y = BitmapUtils.PLOT_TOP;
    // Make face top not out of bounds
    faceOrigin.y = Math.max(0, faceOrigin.y);

    // Get head height
    float faceHeight = BitmapUtils.PLOT_HEIGHT;

    // Eye center
    eyeCenter.x = BitmapUtils.PLOT_CENTER_X;
    // Only eyeCenter.x is read further below, as the horizontal centre of the crop.
    eyeCenter.y = faceOrigin.y + (faceHeight / 2f);

    // Neck point
    neckPoint.x = faceOrigin.x + (0.7f * faceHeight);
    neckPoint.y = faceOrigin.y + (1.1f * faceHeight);
    // For a positive faceHeight, 1.1 × height always exceeds 1.0 × height, so neckPoint.y ends at
    // the bottom of the face box.
    neckPoint.y = Math.min(faceOrigin.y + faceHeight, neckPoint.y);

    // Get end point case 1 --> eye center
    cropCenter.x = eyeCenter.x;

    // Get y position case 1
    float headRatio = SizeSelection.ratio;
    // Example: ratio 0.62 or 0.67 gives a 10% top margin; a ratio of 0.9 would give (1 − 0.9) / 2
    // = 0.05.
    float topMarginRatio =
      headRatio < 0.8 ? 0.1f :
        (1f - SizeSelection.ratio) / 2f;

    // Case 1  --> size by face height
    if (SizeSelection.marginY == 0f && SizeSelection.marginX == 0f) {
      // Example: faceHeight 200, ratio 0.62 and scale 1.0 give a 322.6 × 322.6 frame starting 32.3
      // px above the face top.
      float croppedHeight = faceHeight / SizeSelection.ratio;
      float croppedWidth = scale * croppedHeight;
      // Set startPoint
      startPoint.x = cropCenter.x - (croppedWidth / 2f);
      endPoint.x = cropCenter.x + (croppedWidth / 2f);
      startPoint.y = faceOrigin.y - (topMarginRatio * croppedHeight);
      endPoint.y = startPoint.y + croppedHeight;

    // Case 2  --> size by eye and neck positions
    } else {
      // The eye row comes from BitmapUtils.PLOT_BASELINE_Y, not from the estimated eyeCenter.y above.
      float eyeY = BitmapUtils.PLOT_BASELINE_Y;
      float neckY = neckPoint.y;
      float eyeToNeckHeight = neckY - eyeY;
      // Example: eyeY 180 and neckY 300 with margins 0.85 and 0.5 give 120 / 0.35 ≈ 342.9 px high
      // and ≈ 266.7 px wide at scale 0.778. The two margins must differ.
      float croppedHeight =
        eyeToNeckHeight / (SizeSelection.marginY - SizeSelection.marginX);
      float croppedWidth = scale * croppedHeight;
      // Puts the neck line at marginY of the frame height from the top. Example: 300 + 0.15 ×
      // 342.9 ≈ 351.4, so startPoint.y ≈ 8.6.
      endPoint.y = neckY + ((1f - SizeSelection.marginY) * croppedHeight);
      endPoint.x = cropCenter.x + (croppedWidth / 2f);
      startPoint.y = endPoint.y - croppedHeight;
      startPoint.x = cropCenter.x - (croppedWidth / 2f);
    }

    // Set frame
    cropFrame = new CropOverlay(activity.cropImageView,
      CropOverlay.HANDLE_SIZE);

    // Set limit
    int maxWidth = activity.photoBitmap.getWidth();
    int maxHeight = activity.photoBitmap.getHeight();
    // cropTo() clamps against these bounds only when checkBounds is true.
    imageBounds.set(0, 0, maxWidth, maxHeight);

    // Animate
    Handler handler = new Handler();
    // Show crop button
    handler.postDelayed(new Runnable() {
      public void run() {
        showCropButton();
      }
    }, 0);
    // Zoom to face
    handler.postDelayed(new Runnable() {
      public void run() {
        zoomToFace(500);
      }
    }, 1000);
    // Crop image
    handler.postDelayed(new Runnable() {
      public void run() {
        // The only call with bounds checking, so only the resting frame is clamped to the image;
        // it also reveals the Next button the first time.
        cropTo(startPoint, endPoint, scale, imageBounds, cropFrame, true);
        if (!activity.nextButton.isEnabled()) {
          activity.nextButton.setEnabled(true);
          AnimationHelper.fadeInWithDelayView(activity.nextButton, 400L, 0L);
        }
      }
    }, 1500);
    // Pulse frame
    handler.postDelayed(new Runnable() {
      public void run() {
        pulseFrame(800);
      }
    }, 2900);
    // Settle frame
    handler.postDelayed(new Runnable() {
      public void run() {
        settleFrame(800);
      }
    }, 3700);
    // Repeat
    handler.postDelayed(new Runnable() {
      public void run() {
        // Going through run() re-reads the image matrix and re-checks visibility before the next
        // cycle.
        CropAnimator.this.run();
      }
    }, 5500);
  }

  /**
   * Animates from the whole image (0, 0, width, height) to 10 px inside the target, so the exact
   * cropTo() at 1500 ms widens the frame slightly.
   */
  final void zoomToFace(int duration) {
    // Zoom from full image to crop area
    startXAnimator = ValueAnimator.ofFloat(0.0f, startPoint.x + 10);
    startYAnimator = ValueAnimator.ofFloat(0.0f, startPoint.y + 10);
    endXAnimator = ValueAnimator.ofFloat(imageBounds.width(), endPoint.x - 10);
    endYAnimator = ValueAnimator.ofFloat(imageBounds.height(), endPoint.y - 10);
    startXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startXAnimator.setDuration(duration);
    startYAnimator.setDuration(duration);
    endXAnimator.setDuration(duration);
    endYAnimator.setDuration(duration);

    startXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.x = (float) animation.getAnimatedValue();
      }
    });

    startYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.y = (float) animation.getAnimatedValue();
      }
    });

    endXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.x = (float) animation.getAnimatedValue();
      }
    });

    endYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.y = (float) animation.getAnimatedValue();
        if (!cropping) {
          cropTo(animatedStart, animatedEnd, scale, imageBounds, cropFrame, false);
        }
      }
    });

    startXAnimator.start();
    startYAnimator.start();
    endXAnimator.start();
    endYAnimator.start();
  }

  // Crop to result
  final void cropTo(PointF start, PointF end, float scale,
                    Rect bounds, CropOverlay frame, boolean checkBounds) {
    // Turn on flag
    cropping = true;

    RectF rect;
    rect = new RectF(start.x, start.y, end.x, end.y);

    // Keep crop inside image bounds
    if (checkBounds) {
      boolean insideBounds = true;
      // Left bound
      if (rect.left < 0) {
        float diff = 0 - rect.left;
        rect.left += diff;
        rect.top += diff / scale;
        insideBounds = false;
      }
      // Right bound
      if (rect.right > bounds.right) {
        float diff = rect.right - bounds.right;
        rect.right -= diff;
        rect.bottom -= diff / scale;
        insideBounds = false;
      }
      // Top bound
      if (rect.top < 0) {
        float diff = -rect.top;
        rect.top += diff;
        rect.left += diff * scale;
        insideBounds = false;
      }
      // Bottom bound
      if (rect.bottom > bounds.bottom) {
        float diff = rect.bottom - bounds.bottom;
        rect.bottom -= diff;
        rect.right -= diff * scale;
        insideBounds = false;
      }
      // Show debug msg
      StateLogger.appendLog("Data: Crop - Face inside bounds: " + insideBounds);
    }

    // Crop face
    frame.setup(imageMatrix, bounds, rect, SizeSelection.freeCrop,
      SizeSelection.photoWidth != 0 && SizeSelection.photoHeight != 0);

    // Delete all points except frame
    activity.cropImageView.overlays.clear();
    // Show frame only
    activity.cropImageView.addOverlay(frame);
    frame.setFocused(true);
    // Refresh frame
    frame.invalidate();
    cropping = false;
  }

  /**
   * Brings the frame from 15 px outside each target corner, where pulseFrame() ends, back to the
   * exact target.
   */
  final void settleFrame(int duration) {
    // Shift startPoint
    startXAnimator = ValueAnimator.ofFloat(startPoint.x - 15, startPoint.x);
    startYAnimator = ValueAnimator.ofFloat(startPoint.y - 15, startPoint.y);
    endXAnimator = ValueAnimator.ofFloat(endPoint.x + 15, endPoint.x);
    endYAnimator = ValueAnimator.ofFloat(endPoint.y + 15, endPoint.y);
    startXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    endYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    startXAnimator.setDuration(duration);
    startYAnimator.setDuration(duration);
    endXAnimator.setDuration(duration);
    endYAnimator.setDuration(duration);
    startXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.x = (float) animation.getAnimatedValue();
      }
    });

    startYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedStart.y = (float) animation.getAnimatedValue();
      }
    });

    endXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.x = (float) animation.getAnimatedValue();
      }
    });

    endYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animatedEnd.y = (float) animation.getAnimatedValue();
        if (!cropping) {
          cropTo(animatedStart, animatedEnd, scale, imageBounds, cropFrame, false);
        }
      }
    });

    startXAnimator.start();
    startYAnimator.start();
    endXAnimator.start();
    endYAnimator.start();
  }

  @Override
  public void run() {
    // The same guard as focusOnFace(); it keeps a hidden crop step from starting another cycle.
    if (activity.cropContainer.getVisibility() != View.VISIBLE) {
      return;
    }

    // Get matrix
    imageMatrix = activity.cropImageView.getImageMatrix();
    zoomFactor = 1.0f / zoomFactor;

    // Focus on face
    activity.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        focusOnFace();
      }
    });
  }
}
