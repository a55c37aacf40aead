package np.com.njs.autophotos.button;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import io.calrivel.global.button.MediaItem;
import io.calrivel.global.utils.BitmapUtils;

import java.util.List;

import np.com.njs.autophotos.activities.MyPhotosActivity;
import np.com.njs.autophotos.activities.R;

/**
 * Grid cells with the photo's thumbnail, loaded in the background and kept on the item. In My
 * Photos each cell also has a check box for picking photos and a button that opens the photo in
 * a viewer; elsewhere the cell shows the thumbnail only.
 */
public class PhotoGridAdapter extends ArrayAdapter<MediaItem> {

    private final Activity activity;
    private final int layout;

    public PhotoGridAdapter(Activity activity, int layout, List<MediaItem> photos) {
        super(activity, layout, photos);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        final MediaItem photo = getItem(position);
        ImageView thumb = view.findViewById(R.id.photo_thumb);
        CheckBox check = view.findViewById(R.id.photo_check);
        View open = view.findViewById(R.id.photo_open);

        thumb.setTag(photo);
        Bitmap thumbnail = photo.getThumbnail();
        if (thumbnail != null && !thumbnail.isRecycled()) {
            thumb.setImageBitmap(thumbnail);
        } else {
            thumb.setImageBitmap(null);
            loadThumbnail(photo, thumb);
        }

        if (activity instanceof MyPhotosActivity) {
            final MyPhotosActivity myPhotos = (MyPhotosActivity) activity;
            check.setChecked(photo.isSelected());
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myPhotos.setPhotoChecked(photo, ((CheckBox) v).isChecked());
                }
            });
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myPhotos.viewPhoto(photo);
                }
            });
        } else {
            check.setVisibility(View.GONE);
            open.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The view is filled only if it still shows the same photo when the decode ends; a recycled
     * cell shows another one by then.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadThumbnail(final MediaItem photo, final ImageView thumb) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return BitmapUtils.loadBitmapResized(activity, photo.getUri(),
                            MyPhotosActivity.thumbnailSize, MyPhotosActivity.thumbnailSize, Bitmap.Config.RGB_565);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                photo.setThumbnail(bitmap);
                if (thumb.getTag() == photo) {
                    thumb.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
