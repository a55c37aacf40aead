package io.calrivel.global;

import android.net.Uri;

import io.calrivel.global.button.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * State the screens share while the app runs: the photos My Photos lists and the ones picked
 * there, the last photo made, and which screen opened an offer (for analytics).
 */
public class AppState {

    private static AppState instance;

    public List<MediaItem> photos = new ArrayList<>();
    public List<MediaItem> selectedPhotos = new ArrayList<>();

    public static Uri lastPhotoUri;
    public static boolean lastPhotoAvailable;
    public static String proSource;
    public static String upgradeSource;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Forgets the listed and the picked photos.
     */
    public void reset() {
        photos = new ArrayList<>();
        selectedPhotos = new ArrayList<>();
    }
}
