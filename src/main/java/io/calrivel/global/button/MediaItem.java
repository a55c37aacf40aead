package io.calrivel.global.button;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

/**
 * A media file referenced by its path, with optional thumbnail, name and selection state.
 */
public class MediaItem implements Serializable {

    private final String path;
    private final transient Uri uri;
    /**
     * Thumbnail, name and selection are the only mutable fields. They start as null, null and
     * false.
     */
    private transient Bitmap thumbnail;
    private String name;
    private boolean selected;

    /**
     * The file URI is derived once from the path, and both are final, so they always refer to the
     * same file.
     */
    public MediaItem(String path) {
        this.path = path;
        this.uri = Uri.fromFile(new File(path));
    }

    /**
     * The Uri and the thumbnail are not serialized, so a read item is rebuilt from its path and
     * keeps its name and selection.
     */
    private Object readResolve() {
        MediaItem item = new MediaItem(path);
        item.name = name;
        item.selected = selected;
        return item;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

}
