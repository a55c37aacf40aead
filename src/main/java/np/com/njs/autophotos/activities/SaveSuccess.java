/*
 * Confirms a save: shows the saved picture, its file name, and where it went, with share and done
 * buttons. Callers pass the file path, and may pass the folder and the album name, as Intent
 * extras. The location line joins the album name with the folder path after
 * UriPathUtils.removeEmulatedPrefix.
 */
package np.com.njs.autophotos.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.UriPathUtils;

import java.io.File;

/**
 * Shown after a photo or a print sheet is saved: the picture, its file name, the album and the
 * folder it went to, with a share button.
 */
public class SaveSuccess extends AppCompatActivity {

    /**
     * The saved file's path; without it the screen closes at once.
     */
    public static final String EXTRA_FILE_PATH = "save_success_file";
    /**
     * Optional; when absent, the folder is the file's parent directory.
     */
    public static final String EXTRA_FOLDER_PATH = "save_success_folder";
    // the album name shown to the user, e.g. "ID-Photos"
    public static final String EXTRA_SOURCE = "save_success_album";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asu);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // Nothing can be shown without a path, so the screen finishes before any view is filled.
        if (path == null) {
            finish();
            return;
        }
        final File file = new File(path);
        String folder = getIntent().getStringExtra(EXTRA_FOLDER_PATH);
        if (folder == null) {
            // For example, a path of /a/b/photo.png gives the folder /a/b.
            folder = file.getParent();
        }

        ((ImageView) findViewById(R.id.save_success_image)).setImageURI(Uri.fromFile(file));
        ((TextView) findViewById(R.id.save_success_name)).setText(file.getName());
        ((TextView) findViewById(R.id.save_success_location)).setText(getString(R.string.save_success_location,
                getIntent().getStringExtra(EXTRA_SOURCE), UriPathUtils.removeEmulatedPrefix(folder)));

        findViewById(R.id.save_success_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.shareImage(SaveSuccess.this, Uri.fromFile(file), "image/*", getString(R.string.common_share));
            }
        });
        // Done only closes this screen, going back to whichever screen started it.
        findViewById(R.id.save_success_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
