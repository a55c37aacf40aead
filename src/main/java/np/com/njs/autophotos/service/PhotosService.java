package np.com.njs.autophotos.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.calrivel.global.utils.ImageUtils;

/**
 * Hands the ID photos and print sheets to the media scanner in the background, so the gallery
 * shows what was saved, deleted or renamed, then stops.
 */
public class PhotosService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageUtils.scanIdPhotos(getApplicationContext());
                ImageUtils.scanMediaFiles(getApplicationContext(), ImageUtils.getPrintsDir());
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
