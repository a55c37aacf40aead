/*
 * Saves the finished photo as a new ID photo in the background, shows it, and sends the user back
 * to the main menu. savePhoto takes its source from getPhotoUri, decodes and writes it off the
 * main thread, and hands the bitmap and file to onSaved. onSaved records the new photo in
 * App.AppFiles and AppState for the menu to pick up. The bitmap is kept in shown so onDestroy can
 * recycle it.
 */
package np.com.njs.autophotos.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.calrivel.global.App;
import io.calrivel.global.AppState;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.sizechooser.PhotoSize;
import io.calrivel.sizechooser.SizeSelection;

import java.io.File;

/**
 * Last screen of the photo flow. The finished photo (the Intent's data, or the enhanced work file)
 * is saved as a new ID_<timestamp>.png in the photos folder and shown. Done returns to the main
 * menu, which then opens the new photo in the preview.
 */
public class ResultActivity extends AppCompatActivity {

    private ImageView image;
    private TextView status;
    private Button doneButton;
    private Bitmap shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ares);
        image = findViewById(R.id.result_image);
        status = findViewById(R.id.result_status);
        doneButton = findViewById(R.id.result_done);
        // Done stays disabled until onSaved runs, whether or not the save worked.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMenu();
            }
        });
        status.setText(R.string.result_saving);
        savePhoto();
    }

    private Uri getPhotoUri() {
        // The Intent's data is used first; otherwise ensureFiles runs before enhancedFile is read,
        // and a null result makes doInBackground return null, so the error text shows.
        if (getIntent().getData() != null) return getIntent().getData();
        App.getInstance().ensureFiles();
        return App.AppFiles.enhancedFile == null ? null : Uri.fromFile(App.AppFiles.enhancedFile);
    }

    @SuppressLint("StaticFieldLeak")
    private void savePhoto() {
        final Uri uri = getPhotoUri();
        new AsyncTask<Void, Void, Bitmap>() {
            File file;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                if (uri == null) return null;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inMutable = true;
                    Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o);
                    if (photo == null) return null;
                    // The ID file is created only after a successful decode, so an unreadable
                    // source leaves no new file behind.
                    file = ImageUtils.createIdPhotoFile(".png");
                    ImageUtils.saveBitmap(ResultActivity.this, photo, file.getAbsolutePath());
                    return photo;
                } catch (Exception e) {
                    Diagnostics.logError(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap photo) {
                // A file is passed only with a decoded bitmap; if saveBitmap threw after the file
                // was created, the bitmap is null and onSaved shows the error.
                onSaved(photo, photo == null ? null : file);
            }
        }.execute();
    }

    private void onSaved(Bitmap photo, File file) {
        // A bitmap that arrives after the screen began closing is never shown, and onDestroy
        // recycles only shown, so it is recycled here.
        if (isFinishing()) {
            if (photo != null) photo.recycle();
            return;
        }
        doneButton.setEnabled(true);
        if (file == null) {
            status.setText(R.string.error_could_not_save_photo);
            return;
        }
        App.AppFiles.idFile = file;
        shown = photo;
        image.setImageBitmap(photo);
        // The status names only the folder the file went into, not the full path.
        status.setText(getString(R.string.result_saved, file.getParentFile().getName()));
        AppState.lastPhotoUri = Uri.fromFile(file);
        // lastPhotoSize is null unless the current size selection is a PhotoSize.
        AppState.lastPhotoSize = SizeSelection.selection instanceof PhotoSize ? (PhotoSize) SizeSelection.selection : null;
        AppState.hasNewPhoto = true;
    }

    private void backToMenu() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, closing the screens above it
        // and delivering this Intent to it instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Done, so it leads to the menu rather than into the earlier edit
        // screens.
        backToMenu();
    }

    @Override
    protected void onDestroy() {
        // The ImageView lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        image.setImageBitmap(null);
        if (shown != null) shown.recycle();
        super.onDestroy();
    }
}
