package np.com.njs.autophotos.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;

import com.desmond.camera.IdCameraActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.calrivel.global.App;
import io.calrivel.global.activities.IdStraightenActivity;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Entry of the photo flow. The photo comes from the gallery, from an image shared to the app
 * (ACTION_SEND with EXTRA_STREAM), from a path recovered after a face detector crash ("FDHelper")
 * or, in sample mode ("alksdffff"), from the bundled sample portrait. It is copied into the app's
 * cache, the work files are prepared, and the first edit step, the straighten screen, opens with
 * the copy as its data. The camera button takes a new photo instead (IdCameraActivity), which
 * goes the same way.
 */
public class ImportActivity extends AppCompatActivity {

    private static final int PICK_REQ = 1;
    private static final int CAMERA_REQ = 2;

    private ProgressBar progress;
    private Button galleryButton;
    private Button cameraButton;
    /**
     * True when the photo came with the Intent; the import screen then closes once the straighten
     * screen is open.
     */
    private boolean automatic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aimp);
        progress = findViewById(R.id.import_progress);
        galleryButton = findViewById(R.id.import_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });
        cameraButton = findViewById(R.id.import_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeWithCamera();
            }
        });
        progress.setVisibility(View.INVISIBLE);

        App.getInstance().ensureFiles();
        if (!App.getInstance().filesReady) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_sd_card_not_mounted)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
            return;
        }
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                automatic = true;
                importPhoto(stream);
            }
        } else if (intent.hasExtra("FDHelper")) {
            String path = intent.getStringExtra("FDHelper");
            if (path != null && new File(path).exists()) {
                automatic = true;
                importPhoto(Uri.fromFile(new File(path)));
            }
        } else if (intent.getBooleanExtra("alksdffff", false)) {
            automatic = true;
            importSample();
        }
    }

    public void pickFromGallery() {
        StateLogger.setState(this, StateLogger.StateKeys.importGallery);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(pick, getString(R.string.import_gallery)), PICK_REQ);
        } catch (Exception e) {
            ImageUtils.showSnackbar(this, R.string.error_no_gallery);
        }
    }

    /**
     * The camera finishes at once without the camera permission, so it is asked for first.
     */
    public void takeWithCamera() {
        StateLogger.setState(this, StateLogger.StateKeys.importCamera);
        Permissions.check(this, new String[]{Manifest.permission.CAMERA}, R.string.import_camera_rationale,
                new Permissions.Options(), new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        startActivityForResult(new Intent(ImportActivity.this, IdCameraActivity.class), CAMERA_REQ);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == PICK_REQ || requestCode == CAMERA_REQ) && resultCode == RESULT_OK && data != null && data.getData() != null) {
            importPhoto(data.getData());
        }
    }

    /**
     * Copies the picture off the main thread. A picture that cannot be read or decoded is
     * reported and the screen stays open for another choice.
     */
    private void importPhoto(final Uri uri) {
        importInBackground(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File copy = ImageUtils.copyUriToFile(ImportActivity.this, uri);
                int[] size = BitmapUtils.readImageSizeFromPath(copy.getAbsolutePath());
                if (size[0] <= 0 || size[1] <= 0) {
                    copy.delete();
                    return null;
                }
                return copy;
            }
        });
    }

    /**
     * The sample portrait is written as a PNG into the cache, then goes the same way as a picked
     * photo.
     */
    private void importSample() {
        importInBackground(new Callable<File>() {
            @Override
            public File call() throws Exception {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inScaled = false;
                Bitmap sample = BitmapFactory.decodeResource(getResources(), R.drawable.photo, o);
                File file = new File(ImageUtils.getCacheDir(ImportActivity.this),
                        "sample_" + ImageUtils.getTimestamp(false) + ".png");
                boolean saved = ImageUtils.saveBitmapFile(sample, file);
                sample.recycle();
                return saved ? file : null;
            }
        });
    }

    /**
     * Runs the job off the main thread and hands its file to onImported; a job that throws gives
     * no file.
     */
    @SuppressLint("StaticFieldLeak")
    private void importInBackground(final Callable<File> job) {
        setBusy(true);
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    return job.call();
                } catch (Exception e) {
                    Diagnostics.logError(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                onImported(file);
            }
        }.execute();
    }

    private void onImported(File file) {
        if (isFinishing()) return;
        setBusy(false);
        if (file == null) {
            ImageUtils.showSnackbar(this, R.string.error_photo_unusable);
            return;
        }
        openStraighten(Uri.fromFile(file));
    }

    private void openStraighten(Uri photo) {
        Intent intent = new Intent(this, IdStraightenActivity.class);
        intent.setData(photo);
        startActivity(intent);
        if (automatic) finish();
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        galleryButton.setEnabled(!busy);
        cameraButton.setEnabled(!busy);
    }
}
