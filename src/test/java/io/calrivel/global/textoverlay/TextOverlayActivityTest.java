package io.calrivel.global.textoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import io.calrivel.global.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextOverlayActivityTest {

    private TextOverlayActivity open(Intent intent) {
        TextOverlayActivity activity = Robolectric.buildActivity(TextOverlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void labelStartsAtATwentiethOfThePhotoAndIsDrawnIntoIt() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bmp = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class)
                .putExtra("photo_uri", Uri.fromFile(photo)));
        TextOverPhotoView view = activity.findViewById(R.id.atop_topv);
        assertEquals(60, view.getTextSize());

        activity.findViewById(R.id.atop_paddingH).performClick();
        SeekBar seek = activity.findViewById(R.id.atop_seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertEquals(50, view.getPaddingX());

        Bitmap result = view.getFinalBitmap();
        assertEquals(0xFFCCCCCC, result.getPixel(450 - 60, 1000));
        assertEquals(Color.BLUE, result.getPixel(5, 5));
    }

    @Test
    public void withoutAPhotoTheScreenCloses() {
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class));
        assertTrue(activity.isFinishing());
    }
}
