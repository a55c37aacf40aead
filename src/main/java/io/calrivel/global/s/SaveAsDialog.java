/*
 * Shows a save dialog where the user picks a file name, JPG or PNG and a JPEG quality, previews
 * the compressed image with its byte size, and then writes a copy of the bitmap into a given
 * directory. open() copies the bitmap, shows the dialog and runs animateQuality, which sweeps the
 * quality slider and calls refreshPreview. refreshPreview compresses on a background task and
 * stores the byte count in fileSize. The busy flag lets only one preview task run at a time. On
 * save, onSaveClicked normalizes the name into defaultName, and saveFile runs writeFile off the UI
 * thread and reports through Callback.
 */
package io.calrivel.global.s;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.material.snackbar.Snackbar;

import io.calrivel.global.R;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.utils.UriPathUtils;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.views.LoadingDialog;
import io.calrivel.sizechooser.SearchEditTextNoGif;
import io.calrivel.sizechooser.SizeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class SaveAsDialog extends AlertDialog implements DialogInterface.OnClickListener {

  /**
   * Starts as a timestamp. onSaveClicked replaces it with the final name, extension included, and
   * writeFile uses that as the file name inside directory.
   */
  private String defaultName = ImageUtils.getTimestamp(false);
  /**
   * Mutable copy made by open(). The preview compresses it and writeFile saves it.
   */
  protected Bitmap sourceBitmap;
  private Button borderButton;
  private PhotoView previewView;
  private SearchEditTextNoGif fileNameEdit;
  private RadioGroup typeGroup;
  private RadioButton jpgRadio;
  private TextView sizeInfoView;
  private ContentLoadingProgressBar loadingBar;
  private AppCompatSeekBar qualitySeekBar;
  private String fileTypeLabel;
  private String qualityLabel;
  /**
   * Byte length of the last clamped preview compression, padding included. It stays 0 until one
   * has finished, and writeFile passes fileSize - 1 to saveBitmap.
   */
  private int fileSize;
  private ByteArrayOutputStream byteStream;
  private byte[] imageBytes;
  private Bitmap resultBitmap;

  /**
   * Upper bound for the slider animation and for currentQuality. PNG compression always receives
   * this value as its quality.
   */
  private int maxQuality = 100;
  /**
   * 0 means unset: setDpi stores only positive values, and animateQuality falls back to the saved
   * setting while it is still 0 or below.
   */
  private int dpi;
  /**
   * True while a refreshPreview task is in flight. Further refreshes return at once, and the
   * border button shows a wait message instead.
   */
  private boolean busy = false;
  private Callback callback;
  private File directory;
  private File targetFile;
  protected Activity activity;

  /**
   * Builds the views and wires the listeners but does not show anything; open() must be called.
   * The Cancel button is added only when the dialog is cancelable.
   */
  public SaveAsDialog(final Activity activity, boolean cancelable) {
    super(activity);
    this.activity = activity;
    this.setCancelable(cancelable);
    this.setCustomTitle(null);

    fileTypeLabel = activity.getString(R.string.file_jpg);
    qualityLabel = activity.getString(R.string.common_quality);

    this.setButton(BUTTON_POSITIVE, activity.getString(R.string.common_save), this);
    if(cancelable) {
      this.setButton(BUTTON_NEGATIVE, activity.getString(R.string.common_cancel), this);
    }

    // Cancelling with back or an outside touch reports onCancel, the same as the negative button
    // in onClick.
    this.setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if(callback != null) {
          callback.onCancel();
        }
      }
    });

    RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dsv, null);
    this.setView(layout);

    this.borderButton = layout.findViewById(R.id.saveas_add_border);
    this.previewView = layout.findViewById(R.id.saveas_thumbail);
    // Zoom is turned off, so the preview only displays the compressed result.
    this.previewView.setZoomable(false);

    this.fileNameEdit = layout.findViewById(R.id.saveas_filename);
    this.typeGroup = layout.findViewById(R.id.saveas_type);
    this.jpgRadio = layout.findViewById(R.id.saveas_type_jpg);
    this.sizeInfoView = layout.findViewById(R.id.saveas_filesize_info);
    this.qualitySeekBar = layout.findViewById(R.id.saveas_quality);
    this.loadingBar = layout.findViewById(R.id.saveas_loading);

    borderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StateLogger.setState(getContext(), StateLogger.StateKeys.dialogBorderButton);
        showBorderDialog();
      }
    });

    this.fileNameEdit.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The lowercase copy, with .jpeg mapped to .jpg, is used only to pick the type; the text
        // in the field is left as typed.
        String text = s.toString().toLowerCase();
        if(text.endsWith(".jpeg"))
          text = text.replaceAll("jpeg", "jpg");

        // While the user is typing, a half-typed name changes nothing until it ends in .jpg or
        // .png. Text set from code, with no focus, switches to JPG for any name not ending in
        // .png; for example "shot.PNG" checks PNG.
        if(fileNameEdit.isFocused())
          if( ! text.endsWith(".jpg") && ! text.endsWith(".png")) {
            return;
          }

        if(text.endsWith(".png")) {
          typeGroup.check(R.id.saveas_type_png);
        } else {
          typeGroup.check(R.id.saveas_type_jpg);
        }
      }

      public void afterTextChanged(Editable s) {
      }
    });

    this.typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reserved characters are replaced. An empty name or one that starts with a dot becomes
        // IMG_ plus a timestamp.
        String fileName = UriPathUtils.ReservedChars.replaceReserved(SaveAsDialog.this.fileNameEdit.getText().toString()
                .trim());

        if(fileName.equals("") || fileName.startsWith("."))
          fileName = "IMG_" + ImageUtils.getTimestamp(false);

        // replaceAll swaps every "jpeg" in the name: "jpeg_a.jpeg" becomes "jpg_a.jpg".
        if(fileName.endsWith(".jpeg"))
          fileName = fileName.replaceAll("jpeg", "jpg");

        // The last four characters are swapped for the new extension, so "cat.jpg" becomes
        // "cat.png", while "cat" gets ".png" appended. A name that already matches is not written
        // back.
        if(checkedId == R.id.saveas_type_png) {
          qualitySeekBar.setEnabled(false);
          if(fileName.toLowerCase().endsWith(".jpg")) {
            fileName = fileName.substring(0, fileName.length() - 4).concat(".png");
            fileNameEdit.setText(fileName);
          } else if( ! fileName.toLowerCase().endsWith(".png")) {
            fileNameEdit.setText(fileName.concat(".png"));
          }
        } else if(checkedId == R.id.saveas_type_jpg) {
          qualitySeekBar.setEnabled(true);
          if(fileName.toLowerCase().endsWith(".png")) {
            fileName = fileName.substring(0, fileName.length() - 4).concat(".jpg");
            fileNameEdit.setText(fileName);
          } else if( ! fileName.toLowerCase().endsWith(".jpg")) {
            fileNameEdit.setText(fileName.concat(".jpg"));
          }
        }

        // Moves the cursor to the end, then rebuilds the preview with the clamped quality.
        fileNameEdit.setSelection(fileNameEdit.getText().length());
        refreshPreview(true);
      }
    });

    // Starts at 0 so animateQuality can sweep it up to maxQuality.
    qualitySeekBar.setProgress(0);

    this.qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Progress set from code, by the animation or by onStopTrackingTouch, is skipped here; the
        // animation triggers its own refreshes.
        if( ! fromUser) {
          return;
        }

        refreshPreview(true);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        StateLogger.setState(activity, StateLogger.StateKeys.saveFilesizeSlider);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // For PNG the slider is pushed back to its maximum. That setProgress is not from the user,
        // so it triggers no refresh.
        if(typeGroup.getCheckedRadioButtonId() == R.id.saveas_type_png) {
          qualitySeekBar.setProgress(qualitySeekBar.getMax());
        } else {
          refreshPreview(true);
        }
      }
    });

    this.setTitle(R.string.save_as);
  }

  /**
   * Refused while a preview is being built. The bitmap passed to the callback is not used; the
   * preview is rebuilt from sourceBitmap.
   */
  private void showBorderDialog() {

    if(busy) {
      showWaitMessage();
      return;
    }

    (new ColorPickerDialog(getContext(), sourceBitmap, new io.calrivel.global.callbacks.BitmapCallback() {
      @Override
      public void onBitmap(Bitmap result) {
        refreshPreview(true);
      }
    })).show();
  }

  /**
   * Uses the clamped value: progress 10 gives "25%", 80 gives "80%".
   */
  private String qualityText() {
    return currentQuality() + "%";
  }

  /**
   * The overshoot interpolator can push values past maxQuality near the end. Frames before the
   * final value call refreshPreview(false), which skips compression, and the busy guard drops
   * frames that arrive while a task runs.
   */
  private void animateQuality() {

    // Setting the default name fires the text watcher, which checks JPG because the timestamp has
    // no .png suffix.
    previewView.setImageBitmap(sourceBitmap);
    fileNameEdit.setText(defaultName);

    ValueAnimator animator = ValueAnimator.ofInt(0, maxQuality);
    animator.setDuration(2000);
    animator.setStartDelay(1000);
    animator.setInterpolator(new OvershootInterpolator());

    // The DPI set in the settings is used unless setDpi gave the photo's own.
    if(dpi <= 0)
      dpi = SizeUtils.loadDpi(activity);

    final String format = SettingsActivity.getFileType(activity);
    // Checking PNG fires onCheckedChanged, which appends .png to the name and refreshes the
    // preview.
    if(format.equals("PNG (.png)")) {
      this.typeGroup.check(R.id.saveas_type_png);
    }

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        qualitySeekBar.setProgress((Integer) valueAnimator.getAnimatedValue());
        // Only the frame whose value equals maxQuality exactly runs the compressing refresh.
        refreshPreview((Integer) valueAnimator.getAnimatedValue() == maxQuality);
      }
    });

    animator.addListener(new ValueAnimator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Exceptions from getButton are swallowed, so the animation end never throws. It fires
        // after the 1 s delay plus 2 s, matching the 3 s timer in open().
        try {
          SaveAsDialog.this.getButton(BUTTON_POSITIVE).setEnabled(true);
        } catch(Exception exc) {
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });

    animator.start();
  }

  /**
   * Clamps the slider to the range 25 to maxQuality: 10 gives 25, 60 gives 60, 120 gives 100.
   */
  private int currentQuality() {
    final int minimum = 25;
    final int selection = Math.max(qualitySeekBar.getProgress(), minimum);
    return Math.min(maxQuality, selection);
  }

  /**
   * The loading dialog cannot be cancelled during the write. onPostExecute shows a toast, calls
   * cleanUp, dismisses the dialog and passes the result with targetFile's absolute path, which
   * writeFile set.
   */
  @SuppressLint("StaticFieldLeak")
  private void saveFile() {

    (new AsyncTask<Void, Integer, Boolean>() {

      LoadingDialog progressDialog = new LoadingDialog(activity);

      @Override
      protected void onPreExecute() {

        progressDialog.setMessage(activity.getString(R.string.common_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        super.onPreExecute();
      }

      @Override
      protected Boolean doInBackground(Void... lists) {
        return writeFile();
      }

      @Override
      protected void onPostExecute(Boolean aBoolean) {
        ImageUtils.showToast(activity,
           aBoolean ? R.string.print_saved : R.string.error_could_not_save_photo);

        ImageUtils.cleanUp(activity.getApplicationContext());

        progressDialog.dismiss();

        if(callback != null) {
          callback.onResult(aBoolean, targetFile.getAbsolutePath());
        }
      }

    }).execute();
  }

  /**
   * Names that already end in .png or .jpg are kept even if the other type is selected: "a.jpg"
   * stays "a.jpg" with PNG checked, and "holiday" becomes "holiday.png". An empty field reuses the
   * previous defaultName.
   */
  private void onSaveClicked() {

    final String extension = typeGroup.getCheckedRadioButtonId() == R.id.saveas_type_png
       ? ".png" : ".jpg";
    String name = UriPathUtils.ReservedChars.replaceReserved(fileNameEdit.getText().toString().trim());

    if(name.toLowerCase().endsWith(".jpeg"))
      name = name.toLowerCase().replaceAll("jpeg", "jpg");

    if(name.length() == 0)
      name = defaultName;

    if(name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg")) {
      defaultName = name;
    } else {
      defaultName = name.concat(extension);
    }

    saveFile();
  }

  /**
   * Runs on the background thread. Any Throwable is logged and turned into false, which saveFile
   * reports as a failed save.
   */
  private boolean writeFile() {

    final int quality = currentQuality();

    try {
      targetFile = new File(directory, defaultName);
      ImageUtils.saveBitmap(activity, sourceBitmap,
         targetFile.getAbsolutePath(), quality, fileSize - 1, dpi);
      return true;
    } catch(Throwable t) {
      Diagnostics.logError(t);
      return false;
    }
  }

  /**
   * Returns 0 below progress 100 and 300 × (progress − maxQuality)³ from 100 up: 100 gives 0, 102
   * gives 2400.
   */
  private int qualityPadding() {
    final int progress = qualitySeekBar.getProgress();
    if(progress < 100) {
      return 0;
    } else {
      return (int) (300 * (Math.pow(progress - maxQuality, 3)));
    }
  }

  private void showWaitMessage() {
    Snackbar.make(previewView, activity.getString(R.string.common_wait), Snackbar.LENGTH_SHORT)
       .show();
  }

  /**
   * If clamped is false, only the label and the loading state change; no compression is done.
   */
  @SuppressLint("StaticFieldLeak")
  protected void refreshPreview(final boolean clamped) {

    if(busy) {
      return;
    }

    (new AsyncTask<Void, Integer, Boolean>() {

      private boolean isJpeg;
      private String sizeText;
      private boolean addPadding;
      private int quality;

      @Override
      protected void onPreExecute() {
        // Set on the UI thread before the work starts and cleared in onPostExecute. Compression
        // failures are caught, so a failed compression still reaches that reset.
        busy = true;
        if( ! clamped) {
          loadingBar.setVisibility(View.VISIBLE);
        }
        isJpeg = typeGroup.getCheckedRadioButtonId() == R.id.saveas_type_jpg;

        // An unclamped refresh uses the raw slider value. Padding applies only to JPEG at 100 or
        // more.
        quality = clamped ? currentQuality() : qualitySeekBar.getProgress();
        addPadding = isJpeg && quality >= 100;
      }

      @Override
      protected Boolean doInBackground(Void... lists) {

        // Nothing is compressed for an unclamped request or a missing or recycled bitmap.
        // Returning true still lets onPostExecute update the label and show the current
        // resultBitmap.
        if( ! clamped || sourceBitmap == null || sourceBitmap.isRecycled()) {
          return true;
        }

        final int padding = qualityPadding();
        final Bitmap.CompressFormat target = isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

        try {
          byteStream = new ByteArrayOutputStream();

          if( ! sourceBitmap.compress(target, isJpeg ? quality : maxQuality, byteStream)) {
            throw new IllegalStateException("Cannot compress file");
          }

          // Padding adds zero bytes at the end and counts toward fileSize: a 50 000-byte JPEG with
          // 2400 padding gives 52 400.
          imageBytes = new byte[addPadding ? byteStream.size() + padding : byteStream.size()];

          System.arraycopy(byteStream.toByteArray(), 0, imageBytes, 0, byteStream.size());

          BitmapFactory.Options op = new BitmapFactory.Options();
          op.inSampleSize = 2;
          op.inScaled = true;
          op.inPreferredConfig = Bitmap.Config.RGB_565;

          fileSize = imageBytes.length;
          resultBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, fileSize);
          sizeText = ImageUtils.formatSize(fileSize);

          // Drops the buffers once the size and the decoded preview have been taken from them.
          byteStream = null;
          imageBytes = null;
        } catch(IllegalStateException exc) {
          Diagnostics.logError(exc);
          return false;
        }

        return true;
      }

      @Override
      protected void onPostExecute(Boolean aBoolean) {
        // The spinner is hidden in every case, but the preview, size and label change only on
        // success. The label reads fileTypeLabel + " (" + qualityLabel + "80%)" for quality 80.
        loadingBar.setVisibility(View.INVISIBLE);

        if(aBoolean) {
          previewView.setImageBitmap(resultBitmap);
          if(sizeText != null) {
            sizeInfoView.setText(sizeText);
          }
          jpgRadio.setText(fileTypeLabel + " (" + qualityLabel + qualityText() + ")");
        }

        busy = false;
      }

    }).execute();
  }

  /**
   * Save starts the naming and writing path. Cancel reports to the callback, and the dialog cancel
   * listener handles back and outside taps.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if(which == BUTTON_POSITIVE) {
      onSaveClicked();
    } else if(which == BUTTON_NEGATIVE) {
      if(callback != null) {
        callback.onCancel();
      }
    }
  }

  /**
   * Returns this so it can be chained with setDpi before open().
   */
  public SaveAsDialog setBorderEnabled(boolean enabled) {
    ImageUtils.setViewEnabled(borderButton, enabled);
    return this;
  }

  /**
   * Shows a dialog and let the user choose where to save the image
   */
  public void open(Bitmap originalBitmap, Bitmap previewBitmap, File directory, Callback callback) {

    // The dialog works on its own mutable copy, so changes made while saving stay on the copy.
    this.sourceBitmap = originalBitmap.copy(originalBitmap.getConfig(),
            true);

    this.directory = directory;
    this.callback = callback;
    // The dialog must be shown before getButton can return the positive button.
    this.show();

    Button submitButton = getButton(BUTTON_POSITIVE);
    ImageUtils.setCompoundDrawables(submitButton, R.drawable.ic_save_dark, 0, 0, 0);

    // Save stays off until either this 3 s timer or the end of the animation turns it back on.
    submitButton.setEnabled(false);

    (new Handler()).postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          SaveAsDialog.this.getButton(BUTTON_POSITIVE).setEnabled(true);
        } catch(Exception exc) {
        }
      }
    }, 3000);

    submitButton.requestFocus();
    submitButton.setEnabled(false);

    animateQuality();
  }

  /**
   * Non-positive values are ignored. Call this before open() so animateQuality does not load the
   * DPI from settings.
   */
  public SaveAsDialog setDpi(int dpi) {
    if(dpi > 0)
      this.dpi = dpi;

    return this;
  }

  /**
   * onResult follows every save attempt with its success flag and absolute path. onCancel follows
   * the Cancel button or a dialog cancel.
   */
  public interface Callback {
    void onResult(boolean savedSuccessfully, String targetPath);

    void onCancel();
  }

}
