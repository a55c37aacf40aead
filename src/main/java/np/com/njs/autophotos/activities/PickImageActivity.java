/*
 * Lists the saved ID photos in a grid, newest first, and returns the tapped one's path to the
 * caller. Files in the ID photos folder that ImageUtils.isImageFile accepts are sorted by
 * modification time and wrapped as MediaItems for PhotoGridAdapter. This activity is not
 * MyPhotosActivity, so the adapter hides each cell's check box and open button and shows only
 * thumbnails.
 */
package np.com.njs.autophotos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import io.calrivel.global.button.MediaItem;
import io.calrivel.global.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import np.com.njs.autophotos.button.PhotoGridAdapter;

/**
 * Lets the user pick one of the saved ID photos, newest first. The result carries the file path
 * under "thanks".
 */
public class PickImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apk);

        File[] listed = ImageUtils.getIdPhotosDir().listFiles();
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable; the list then stays empty
        // and the grid shows the pick_empty view.
        if (listed != null) {
            for (File file : listed) {
                if (ImageUtils.isImageFile(file)) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts in descending order: a file modified at 2000 ms comes
                // before one modified at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        final List<MediaItem> photos = new ArrayList<>();
        for (File file : files) {
            photos.add(new MediaItem(file.getAbsolutePath()));
        }

        GridView grid = findViewById(R.id.pick_grid);
        grid.setEmptyView(findViewById(R.id.pick_empty));
        grid.setAdapter(new PhotoGridAdapter(this, R.layout.cgv, photos));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from this same list, so position picks the tapped cell's
                // photo.
                setResult(RESULT_OK, new Intent().putExtra("thanks", photos.get(position).getPath()));
                finish();
            }
        });
    }
}
