/*
 * Shows a four-step onboarding demo: capture, crop, background removal and print layout, each in
 * its own container. showNextStep() picks the next step by checking which container is visible.
 * Each step disables Next and starts a self-repeating Runnable that enables it again after a
 * delay. The crop step decodes the demo photo off the main thread, loads it into the crop view and
 * hands control to CropAnimator, which writes presets into the shared SizeSelection statics.
 * Leaving the crop step cuts croppedBitmap, which the later two steps display. The active flag
 * ends the looping Runnables, onDestroy restores SizeSelection defaults, and bitmaps are detached
 * from views and recycled.
 */
package io.calrivel.global.a;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.calrivel.global.R;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.views.AspectRatioImageView;
import io.calrivel.sizechooser.SizeSelection;

import java.util.concurrent.CountDownLatch;

import cropimage.BackgroundJob;
import cropimage.CropHost;
import cropimage.CropImageView;
import cropimage.CropOverlay;
import cropimage.DecodeManager;

public class OnboardingActivity extends AppCompatActivity implements CropHost {

  /**
   * Created with the activity on the main thread; startCropDemo() and CropAnimator post
   * main-thread work onto it.
   */
  final Handler mainHandler = new Handler();
  /**
   * Decode work tracked here is cancelled in onPause().
   */
  private final DecodeManager.ThreadSet decodeThreads = new DecodeManager.ThreadSet();

  /* Global Settings
 ***********************/

  // Number of demo layouts
  final int demoCount = 3;

  /* Demo layouts
 *******************/

  // Crop presets, one entry per demo layout
  // Crop
  int[] cropWidths = new int[]{600, 350, 350};       // Width for crop
  int[] cropHeights = new int[]{600, 450, 450};       // Height for crop
  int[] outputWidths = new int[]{600, 350, 350};       // Output width
  int[] outputHeights = new int[]{600, 450, 450};       // Output height

  /**
   * Read only by the face-height sizing branch; the third entry is 0, but that preset has non-zero
   * neck and eye ratios, so it never reaches the division.
   */
  float[] headRatios = new float[]{0.62f, 0.67f, 0};  // Face height ratio for crop
  String[] widthLabels = new String[]{"2 in", "35 mm", "35 mm"};  // Width label
  String[] heightLabels = new String[]{"2 in", "45 mm", "45 mm"};  // Height label

  // Background
  String[] backgroundColors = new String[]{"#ffffff", "#fffdd0", "#f0f0f0"};
  /**
   * When both ratios are zero, CropAnimator sizes the frame by face height. Otherwise the
   * neck-minus-eye difference, 0.85 − 0.5 = 0.35 for the third preset, divides the eye-to-neck
   * distance.
   */
  float[] neckRatios = new float[]{0f, 0f, 0.85f};  // Neck position ratio
  float[] eyeRatios = new float[]{0f, 0f, 0.5f};  // Eye position ratio

  // Misc
  int demoIndex = 0;   // Index number of layout array

  /**
   * Set in onCreate and cleared in onDestroy; the tile, background and subject loops stop once it
   * is false.
   */
  boolean active = false;
  Bitmap photoBitmap;
  /**
   * Cut from photoBitmap only once, when the crop step is left, then shared by the background and
   * print steps.
   */
  Bitmap croppedBitmap;
  private TextView titleView;
  private TextView subtitleView;
  /**
   * These three flags make each step's text, button reset and animation start only the first time
   * its container is reached.
   */
  private boolean cropShown;
  private boolean removeBgShown;

  private boolean combineShown;
  Button nextButton;
  private Button skipButton;
  RelativeLayout cropContainer;
  private RelativeLayout captureContainer;

  private RelativeLayout removeBgContainer;
  private RelativeLayout combineContainer;
  /**
   * Six slots match the six-tile limit at which the grid is cleared; a tile's slot is the grid's
   * child count when it is created.
   */
  private AspectRatioImageView[] tiles = new AspectRatioImageView[6];

  AspectRatioImageView cropOutputView;

  CropImageView<OnboardingActivity> cropImageView;
  private AspectRatioImageView removeBgOutputView;


  GridLayout combineGrid;

  // Adds the cropped photo to the grid tile by tile, clearing it when full
  private Runnable tileRunner = new Runnable() {
    @Override
    public void run() {
      if (!active) {
        return;
      }
      if (combineContainer.getVisibility() != View.VISIBLE) {
        return;
      }
      // With the grid cleared at six children, index stays between 0 and 5.
      final int index = combineGrid.getChildCount();
      AspectRatioImageView tile = tiles[index];
      boolean valid = true;
      if (tile == null) {
        tiles[index] = new AspectRatioImageView(OnboardingActivity.this);
        tiles[index].setAspectRatioEnabled(true);
        AspectRatioImageView newTile = tiles[index];
        newTile.setDominantMeasurement(AspectRatioImageView.MEASUREMENT_WIDTH);
        int margin = (int) ImageUtils.dpToPx(4.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, (int) ImageUtils.dpToPx(120.0f));
        // Two columns and three rows. Example: a 600 px wide grid with an 8 px margin gives 600 /
        // 2 − 24 = 276 px per tile.
        if (combineGrid.getMeasuredWidth() > 0) {
          params.width = combineGrid.getWidth() / 2 - margin * 3;
        } else {
          // Before layout the grid has no size, so the slot is left empty and not added; the 240
          // ms repost below retries with the same index until the grid is measured.
          tiles[index] = null;
          valid = false;
        }
        if (combineGrid.getMeasuredHeight() > 0) {
          params.height = combineGrid.getHeight() / 3 - margin * 3;
        } else {
          tiles[index] = null;
          valid = false;
        }
        params.setMargins(margin, margin, margin, margin);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new RectShape());
        drawable.getPaint().setStrokeWidth(ImageUtils.dpToPx(2.0f));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(SizeSelection.backgroundColor);
        drawable.getPaint().setShadowLayer(ImageUtils.dpToPx(2.0f), 0.0f, 0.0f, Color.DKGRAY);
        if (valid) {
          tiles[index].setLayoutParams(params);
          tiles[index].setBackgroundDrawable(drawable);
        }
      }
      // The height-over-width ratio lets the tile keep the cropped photo's shape while width
      // dominates.
      if (valid && croppedBitmap != null && !croppedBitmap.isRecycled()) {
        tiles[index].setImageBitmap(croppedBitmap);
        tiles[index].setAspectRatio((float) croppedBitmap.getHeight() / croppedBitmap.getWidth());
      }
      final boolean addTile = valid;
      // One tile every 240 ms. After the sixth there is a 1500 ms pause, then the grid is emptied
      // and filling starts again from slot 0.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (addTile) {
            combineGrid.addView(tiles[index]);
            AnimationHelper.fadeInWithDelayView(tiles[index], 200L, 0L);
          }
          if (combineGrid.getChildCount() >= 6) {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                combineGrid.removeAllViews();
                tileRunner.run();
              }
            }, 1500L);
          } else {
            tileRunner.run();
          }
        }
      }, 240L);
      // Every pass posts this check, but only the first one that finds Next disabled re-enables
      // and fades it in.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!nextButton.isEnabled()) {
            nextButton.setEnabled(true);
            AnimationHelper.fadeInWithDelayView(nextButton, 400L, 0L);
          }
        }
      }, 1500L);
    }
  };

  // Shows the cropped photo switching between transparent and wall background
  private Runnable removeBgAnimation = new Runnable() {
    // Looked up on the first pass and reused afterwards.
    ImageView removeBgButton;

    @Override
    public void run() {
      // Skip and Done leave the container visible, so the loop also ends with the activity.
      if (!active) {
        return;
      }
      if (removeBgContainer.getVisibility() != View.VISIBLE) {
        return;
      }
      if (removeBgButton == null) {
        removeBgButton = findViewById(R.id.demo_removebg_button);
      }
      removeBgOutputView.setVisibility(View.VISIBLE);
      // The aspect-ratio flag marks that the bitmap was already applied, so later passes reuse it.
      if (croppedBitmap != null && !croppedBitmap.isRecycled()
        && !removeBgOutputView.getAspectRatioEnabled()) {
        removeBgOutputView.setImageBitmap(croppedBitmap);
        removeBgOutputView.setAspectRatioEnabled(true);
        removeBgOutputView.setAspectRatio((float) croppedBitmap.getHeight() / croppedBitmap.getWidth());
      }
      // One 3500 ms cycle: button pop at 800, flash at 1000, checkered background at 1150, fade
      // out at 2300, wall background fading in at 2800 (which also enables Next), then a restart
      // at 3500.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
            R.anim.anim_button_pop));
        }
      }, 800L);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgOutputView.startAnimation(AnimationHelper.flash(300L));
        }
      }, 1000L);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgOutputView.setBackgroundResource(R.drawable.colorpicker_alphacheckered_tiled);
        }
      }, 1150L);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgOutputView.startAnimation(AnimationHelper.fadeOut(500L));
        }
      }, 2300L);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgOutputView.setBackgroundResource(R.drawable.pattern_wall_tiled);
          removeBgOutputView.startAnimation(AnimationHelper.fadeIn(800L));
          if (!nextButton.isEnabled()) {
            nextButton.setEnabled(true);
            AnimationHelper.fadeInWithDelayView(nextButton, 400L, 0L);
          }
        }
      }, 2800L);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          removeBgAnimation.run();
        }
      }, 3500L);
    }
  };

  /**
   * Drives the crop step; startCropDemo() runs it once the photo is loaded and centred.
   */
  private Runnable cropTask = new CropAnimator(this);

  // Zooms the subject in and out and flashes it as if captured
  private Runnable subjectAnimation = new Runnable() {
    @Override
    public void run() {
      // The container is checked only here; the repeating zoom chain below checks only active.
      if (captureContainer.getVisibility() != View.VISIBLE) {
        return;
      }
      final View subject = findViewById(R.id.demo_subject);
      final View captureButton = findViewById(R.id.demo_capture_btn);
      final Animation zoomOut = AnimationUtils.loadAnimation(getApplicationContext(),
        R.anim.anim_subject_zoom_out);
      zoomOut.setInterpolator(new DecelerateInterpolator());
      final Animation zoomIn = AnimationUtils.loadAnimation(getApplicationContext(),
        R.anim.anim_subject_zoom_in);
      zoomIn.setInterpolator(new DecelerateInterpolator());
      // The chain is zoomOut, then zoomIn when it ends, then the timed steps below, which start
      // zoomOut again, so it loops for as long as active holds.
      zoomOut.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          subject.startAnimation(zoomIn);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      zoomIn.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          // Delays after zoom-in ends: pop and flash at 400 ms, Next at 1000 ms, a 1000 ms
          // fade-out starting at 2000 ms, hidden 900 ms later, restarted 1200 ms later.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              captureButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_button_pop));
              subject.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.anim_subject_flash));
            }
          }, 400L);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!nextButton.isEnabled()) {
                nextButton.setEnabled(true);
                AnimationHelper.fadeInWithDelayView(nextButton, 400L, 0L);
              }
            }
          }, 1000L);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              subject.startAnimation(AnimationHelper.fadeOut(1000L));
              Handler hideHandler = new Handler();
              hideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  subject.setVisibility(View.GONE);
                }
              }, 900L);
              hideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (!active) {
                    return;
                  }
                  subject.setVisibility(View.VISIBLE);
                  subject.startAnimation(zoomOut);
                }
              }, 1200L);
            }
          }, 2000L);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      // The first zoom starts 200 ms after the step is shown.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          subject.setVisibility(View.VISIBLE);
          subject.startAnimation(zoomOut);
        }
      }, 200L);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    active = true;
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.aobd);

    // Set views
    titleView = findViewById(R.id.demo_title);
    subtitleView = findViewById(R.id.demo_subtitle);
    nextButton = findViewById(R.id.demo_next);
    skipButton = findViewById(R.id.demo_skip);

    captureContainer = findViewById(R.id.demo_container_capture);
    cropContainer = findViewById(R.id.demo_container_crop);
    cropOutputView = findViewById(R.id.demo_crop_output);
    cropOutputView.setAspectRatioEnabled(true);
    cropOutputView.setDominantMeasurement(AspectRatioImageView.MEASUREMENT_WIDTH);
    cropImageView = findViewById(R.id.demo_crop_imageview);
    removeBgContainer = findViewById(R.id.demo_container_removebg);
    removeBgOutputView = findViewById(R.id.demo_removebg_output);
    combineGrid = findViewById(R.id.demo_combine_gridlayout);
    combineContainer = findViewById(R.id.demo_container_combine);

    // Writes demo crop options into the static SizeSelection before the first step starts. onDestroy
    // resets them.
    setupCropOptions();
    // showIntro() enters the capture step; showNextStep() moves through the later steps.
    showIntro();
  }


  // The demo frame cannot be resized or moved: the crop view ignores touches while its host is
  // saving, and crop editing stays off.
  @Override
  public boolean isSaving() {
    return true;
  }

  @Override
  public boolean isCropEnabled() {
    return false;
  }

  @Override
  public void setCropOverlay(CropOverlay frame) {

  }

  @Override
  public void setCropEnabled(boolean enabled) {

  }

  /**
   * Writes the capture and crop modes from CaptureSettings.modes; onDestroy sets both back to 0.
   */
  private void setupCropOptions() {
    // Set options
    SizeSelection.captureMode = CaptureSettings.modes[0];
    SizeSelection.cropMode = CaptureSettings.modes[1];
    SizeSelection.customSize = true;

    // Set layer
    cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Next stays disabled and faded out until the subject loop enables it; Skip finishes the demo at
   * any step.
   */
  private void showIntro() {
    // Show capture step
    captureContainer.setVisibility(View.VISIBLE);
    cropContainer.setVisibility(View.GONE);
    removeBgContainer.setVisibility(View.GONE);
    combineContainer.setVisibility(View.GONE);

    // Set button
    ImageUtils.setCompoundDrawables(nextButton, 0, 0, R.drawable.ic_arrow_right, 0);
    nextButton.setText(R.string.common_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNextStep();
      }
    });

    nextButton.setEnabled(false);
    AnimationHelper.fadeOutWithDelayView(nextButton, 500, 0);
    ImageUtils.setCompoundDrawables(skipButton, 0, 0, 0, 0);
    skipButton.setText(R.string.common_skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        complete();
      }
    });

    // Animate camera
    captureContainer.startAnimation(AnimationHelper.fadeIn(1000));
    subjectAnimation.run();

    // Set text
    setStepText(R.string.app_name, R.string.onboard_intro_detail);
  }

  /**
   * Picks the step by checking which container is visible. The order of the checks means each
   * click advances exactly one step, from capture to crop to background to print.
   */
  private void showNextStep() {
    if (captureContainer.getVisibility() == View.VISIBLE) {
      captureContainer
        .setVisibility(View.GONE);
      AnimationHelper.fadeInWithDelayView(cropContainer, 200, 10);
      if (!cropShown) {
        cropShown = true;
        setStepText(R.string.onboard_crop_title, R.string.onboard_crop_detail);
        nextButton.setEnabled(false);
        AnimationHelper.fadeOutWithDelayView(nextButton, 500, 0);
        prepareCropDemo();

      }
    } else if (cropContainer.getVisibility() == View.VISIBLE) {
      cropContainer.setVisibility(View.GONE);
      // Runs after the crop container is hidden, which stops CropAnimator at its next visibility
      // check. It cuts the photo under the current frame before the background step needs it.
      keepCroppedPhoto();
      AnimationHelper.fadeInWithDelayView(removeBgContainer, 200, 10);
      if (!removeBgShown) {
        removeBgShown = true;
        setStepText(R.string.onboard_bg_title, R.string.onboard_bg_detail);
        nextButton.setEnabled(false);
        AnimationHelper.fadeOutWithDelayView(nextButton, 500, 0);
        removeBgAnimation.run();
      }
    } else if (removeBgContainer.getVisibility() == View.VISIBLE) {
      removeBgContainer.setVisibility(View.GONE);
      AnimationHelper.fadeInWithDelayView(combineContainer, 200, 10);
      if (!combineShown) {
        combineShown = true;
        setStepText(R.string.onboard_print_title, R.string.helper_print_info);
        nextButton.setEnabled(false);
        AnimationHelper.fadeOutWithDelayView(nextButton, 500, 0);
        tileRunner.run();
        nextButton.setText(R.string.common_done);
        ImageUtils.setCompoundDrawables
          (nextButton, R.drawable.ic_action_ok, 0, 0, 0);
        // On the last step Next takes Skip's role and finishes the demo.
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            complete();
          }});
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing the flag ends the tile, background and subject loops at their next pass.
    active = false;

    // Reset image and option
    SizeSelection.captureMode = 0;
    SizeSelection.cropMode = 0;
    SizeSelection.widthCopy = 0;
    SizeSelection.heightCopy = 0;
    SizeSelection.ratio = 0.66f;
    SizeSelection.marginX = 0f;
    SizeSelection.marginY = 0f;
    SizeSelection.freeCrop = false;
    SizeSelection.photoWidth = 0;
    SizeSelection.photoHeight = 0;
    SizeSelection.scaledWidth = 0;
    SizeSelection.scaledHeight = 0;
    SizeSelection.customSize = false;
    SizeSelection.presetSizes = null;
    SizeSelection.presetLabels = null;
    SizeSelection.presetUnits = null;
    SizeSelection.backgroundColor = android.graphics.Color.WHITE;
    SizeSelection.widthLabel = null;
    SizeSelection.heightLabel = null;
    SizeSelection.photoName = "";

    // Clear layout
    releaseImages();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cancels pending decodes started under this activity's thread set when it leaves the
    // foreground.
    DecodeManager.instance().cancelDecoding(decodeThreads);
  }

  /**
   * Reports success to the caller, frees the bitmaps, then closes the activity.
   */
  private void complete() {
    setResult(RESULT_OK);
    releaseImages();
    finish();
  }

  /* Cropping
   ***********************/

  // Start crop demo
  private void startCropDemo() {
    if (isFinishing()) {
      return;
    }
    BackgroundJob.start(new Runnable() {
      @Override
      public void run() {

        final CountDownLatch latch = new CountDownLatch(1);
        // Captures the bitmap reference at job start; the posted block below compares it with the
        // field.
        final Bitmap bitmap = photoBitmap;
        mainHandler.post(new Runnable() {
          public void run() {
            // The photo is reloaded only if photoBitmap was replaced between the capture above and
            // this block running.
            if (bitmap != photoBitmap && bitmap != null) {
              // Load photo
              loadPhoto();
              // Clear previous bitmap
              BitmapUtils.recycleBitmap(photoBitmap);
              // Set bitmap
              photoBitmap = bitmap;
            }
            // Fit image
            if (cropImageView.getScale() == 1f) {
              cropImageView.center(true, true);
            }
            latch.countDown();
          }
        });

        // Blocks until the main-thread block has loaded and centred the image, so cropTask reads
        // the final image matrix.
        try {
          latch.await();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        // Runs on the job's thread; CropAnimator.run() posts its view work to mainHandler.
        cropTask.run();
      }
    });
  }

  // Prepare data for cropping
  @SuppressLint("StaticFieldLeak")
  private void prepareCropDemo() {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        loadPhoto();
        return true;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (success) {
          startCropDemo();
        }
      }
    }.execute();
  }

  /**
   * Views are given a null bitmap before the bitmaps are recycled, so no view keeps a reference to
   * a recycled bitmap.
   */
  private void releaseImages() {
    // Free layout tiles
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] != null) {
        tiles[i].setImageBitmap(null);
      }
    }
    if (cropImageView != null) {
      cropImageView.setImageBitmap(null);
    }

    if (cropOutputView != null) {
      cropOutputView.setImageBitmap(null);
    }

    if (removeBgOutputView != null) {
      removeBgOutputView.setImageBitmap(null);
    }

    // Clear bitmap
    BitmapUtils.recycleBitmap(photoBitmap);
    BitmapUtils.recycleBitmap(croppedBitmap);
  }


  /**
   * The background and print steps show the part of the demo photo inside the crop frame, so it
   * is cut out when the crop step is left.
   */
  private void keepCroppedPhoto() {
    if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
      return;
    }
    if (photoBitmap == null || photoBitmap.isRecycled() || cropImageView.overlays.isEmpty()) {
      return;
    }
    // Index 0 is the single frame CropAnimator.cropTo() leaves on the view.
    Rect rect = cropImageView.overlays.get(0).getCropRect();
    // Clips the rectangle to the photo in place. Example: (−20, 10, 300, 400) on a 280 × 500 photo
    // becomes (0, 10, 280, 400); no overlap at all returns early.
    if (!rect.intersect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight())) {
      return;
    }
    croppedBitmap = Bitmap.createBitmap(photoBitmap, rect.left, rect.top, rect.width(), rect.height());
  }

  private void setStepText(int titleRes, int detailRes) {
    titleView.setText(titleRes);
    subtitleView.setText(detailRes);
    AnimationHelper.fadeInWithDelayView(subtitleView, 500, 300);
  }

  /* Helpers
 ***********************/

  // Load photo into the crop view
  private void loadPhoto() {
    // Get bitmap
    decodePhoto();
    // Set photo
    // setPhoto must run on the UI thread because loadPhoto is also called from a background task.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The overlays are drawn on the UI thread, so they are cleared there.
        cropImageView.overlays.clear();
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
          cropImageView.resetImage(photoBitmap, true);
        }
      }
    });
  }

  // Decode demo photo from resources
  private void decodePhoto() {
    try {
      // Reuses an existing live bitmap, so repeated loadPhoto() calls decode the resource only
      // once.
      if (photoBitmap == null || photoBitmap.isRecycled()) {
        photoBitmap = BitmapFactory.decodeResource(getResources(),
          R.drawable.photo);
      }
    } catch (Exception ex) {
      // Skip
      showNextStep();
    }

  }

}
