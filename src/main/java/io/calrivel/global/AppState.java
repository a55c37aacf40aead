package io.calrivel.global;

import android.net.Uri;

import io.calrivel.global.button.MediaItem;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.sizechooser.PhotoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-memory state shared by the screens of one session: the photo just made (set by the result
 * screen, shown by the main menu) and the list of saved photos.
 */
public class AppState {

    /**
     * The photo the last run of the flow saved, its size, and whether the menu has yet to show it.
     */
    public static Uri lastPhotoUri;
    public static boolean hasNewPhoto;
    public static PhotoSize lastPhotoSize;
    public static boolean promoActive;
    /**
     * Where the store was opened from, for the store's analytics.
     */
    public static String storeSource;

    private static AppState instance;

    /**
     * Saved photos in the photos and prints folders, newest first.
     */
    public List<File> recentPhotos;
    private long loadedAt;

    /**
     * Set by the final check when the user goes back to change the size: the enhance step then
     * finishes on resume, so the flow returns to the crop screen and its size chooser.
     */
    public static boolean finishPending;
    /**
     * When set, the crop screen keeps its crop when the user comes back to it from enhancing;
     * otherwise it starts over from the straightened photo.
     */
    public static boolean cropKept;
    /**
     * The photos My Photos lists and the ones picked there; whether the last photo made is still
     * on disk; which screen opened the pro (proSource) or upgrade (upgradeSource) offer.
     */
    public List<MediaItem> photos = new ArrayList<>();
    public List<MediaItem> selectedPhotos = new ArrayList<>();
    public static boolean lastPhotoAvailable;
    public static String proSource;
    public static String upgradeSource;
    /**
     * Path of the photo the final check saved last.
     */
    public static String savedPath;

    public static synchronized AppState getInstance() {
        if (instance == null) instance = new AppState();
        return instance;
    }

    /**
     * The list is reloaded when it was never loaded, when a new photo was saved, or after 30 s.
     */
    public boolean isStale() {
        return recentPhotos == null || hasNewPhoto
                || System.currentTimeMillis() - loadedAt > 30000;
    }

    public void reload() {
        List<File> photos = new ArrayList<>();
        for (File dir : new File[]{ImageUtils.getIdPhotosDir(), ImageUtils.getPrintsDir()}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (ImageUtils.isImageFile(f)) photos.add(f);
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        recentPhotos = photos;
        loadedAt = System.currentTimeMillis();
    }

    /**
     * True once the flow saved its photo and until the menu has shown it: the flow's screens then
     * close as they come back.
     */
    public boolean shouldClose() {
        return hasNewPhoto;
    }

    /**
     * Records that the flow saved its photo (see shouldClose).
     */
    public void markSaved() {
        hasNewPhoto = true;
    }

    /**
     * Forgets the listed and the picked photos.
     */
    public void reset() {
        photos = new ArrayList<>();
        selectedPhotos = new ArrayList<>();
    }
}
