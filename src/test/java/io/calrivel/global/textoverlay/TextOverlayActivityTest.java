/*
 * Tests the screen that draws a text label in a box over a photo. Each test writes a one-colour
 * 900 by 1200 photo and opens TextOverlayActivity with its file URI under the photo_uri extra. The
 * tests then read the TextOverPhotoView's state and the bitmap it renders. Colours are set through
 * the colour dialog's three seek bars via pick(), and saving goes through the same SaveAsDialog
 * the preview uses. Pixel checks sample the label area near y 1000, around the horizontal centre
 * at 450.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextOverlayActivityTest {

    private TextOverlayActivity open(Intent intent) {
        TextOverlayActivity activity = Robolectric.buildActivity(TextOverlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A 900 x 1200 photo of one colour. */
    private static File photo(int colour) throws Exception {
        // Every call writes the same cache file, so each test replaces the photo left by an
        // earlier one.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bmp = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        io.calrivel.global.FlowPictures.write(bmp, photo);
        return photo;
    }

    @Test
    public void labelStartsAtATwentiethOfThePhotoAndIsDrawnIntoIt() throws Exception {
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class)
                .putExtra("photo_uri", Uri.fromFile(photo(Color.BLUE))));
        TextOverPhotoView view = activity.findViewById(R.id.atop_topv);
        // The default text size is a twentieth of the photo's height: 1200 / 20 = 60.
        assertEquals(60, view.getTextSize());

        // Makes horizontal padding the value the shared seek bar edits, then calls the seek bar's
        // listener directly, as a user drag to 50 would.
        activity.findViewById(R.id.atop_paddingH).performClick();
        SeekBar seek = activity.findViewById(R.id.atop_seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertEquals(50, view.getPaddingX());

        Bitmap result = view.getFinalBitmap();
        // x = 450 - 60 lies left of centre inside the box, where the default box colour is
        // expected, while the corner at (5, 5) keeps the photo's blue.
        assertEquals(0xFFCCCCCC, result.getPixel(450 - 60, 1000));
        assertEquals(Color.BLUE, result.getPixel(5, 5));
    }

    /** A label set to null before the photo is set again: the photo is shown and drawn without a box. */
    @Test
    public void aNullLabelBeforeThePhotoLeavesThePhotoBare() throws Exception {
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class)
                .putExtra("photo_uri", Uri.fromFile(photo(Color.BLUE))));
        TextOverPhotoView view = activity.findViewById(R.id.atop_topv);
        // Clears the label and then sets the same bitmap again; the centre of the label area must
        // then show the photo's own blue.
        view.setText(null);
        view.setBitmap(view.getBitmap());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, view.getFinalBitmap().getPixel(450, 1000));
    }

    /** Sets the picker's hue, saturation and brightness sliders as a user drags them, then OK. */
    private static void pick(int hue, int saturation, int brightness) {
        // Collects the dialog's seek bars in view-tree order and takes the first three as hue,
        // saturation and brightness.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<SeekBar> seekBars = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), seekBars);
        int[] values = {hue, saturation, brightness};
        for (int i = 0; i < 3; i++)
            shadowOf(seekBars.get(i)).getOnSeekBarChangeListener().onProgressChanged(seekBars.get(i), values[i], true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk; the children of a SeekBar are not searched.
     */
    private static void collect(android.view.View view, java.util.List<SeekBar> into) {
        if (view instanceof SeekBar) into.add((SeekBar) view);
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
    }

    /** Red picked for the box and blue for the text both land in the labelled photo. */
    @Test
    public void pickedColoursPaintTheBoxAndTheText() throws Exception {
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class)
                .putExtra("photo_uri", Uri.fromFile(photo(Color.WHITE))));
        TextOverPhotoView view = activity.findViewById(R.id.atop_topv);
        activity.findViewById(R.id.atop_bg_color).performClick();
        // Hue 0 at full saturation and brightness is pure red, and hue 240 is pure blue, which the
        // view must report exactly as its text colour.
        pick(0, 100, 100);
        activity.findViewById(R.id.atop_text_color).performClick();
        pick(240, 100, 100);
        assertEquals(Color.BLUE, view.getTextColor());

        Bitmap result = view.getFinalBitmap();
        assertEquals(Color.RED, result.getPixel(450 - 60, 1000));
        // Counts exactly blue pixels in a 400 by 120 window around the label; more than 20 shows
        // that glyphs were drawn, without depending on how the font is rendered.
        int blue = 0;
        for (int y = 940; y < 1060; y++)
            for (int x = 250; x < 650; x++)
                if (result.getPixel(x, y) == Color.BLUE) blue++;
        assertTrue(blue > 20);
    }

    /** A typed name is drawn into the photo that Save writes, and the screen closes with OK. */
    @Test
    public void aTypedNameIsSavedInThePhoto() throws Exception {
        // Resets PhotoFiles before saving, as the save-as test does, so the folder checked below
        // starts from that reset state.
        np.com.njs.autophotos.activities.PhotoFiles.reset();
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class)
                .putExtra("photo_uri", Uri.fromFile(photo(Color.WHITE))));
        ((android.widget.EditText) activity.findViewById(R.id.atop_text)).setText("ANNA MARIA");
        TextOverPhotoView view = activity.findViewById(R.id.atop_topv);
        assertEquals("ANNA MARIA", view.getText());

        activity.findViewById(R.id.atop_save).performClick();
        io.calrivel.global.s.SaveAsDialog saveAs = (io.calrivel.global.s.SaveAsDialog) ShadowDialog.getLatestDialog();
        // The same four-second idle as in the save-as test, so work the dialog posts with a delay
        // has run before the name is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        ((android.widget.EditText) saveAs.findViewById(R.id.saveas_filename)).setText("label.png");
        saveAs.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled twice, so work posted during the first pass also runs before the saved file is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = android.graphics.BitmapFactory.decodeFile(
                new File(io.calrivel.global.utils.ImageUtils.getIdPhotosDir(), "label.png").getAbsolutePath());
        // The photo's corner stays white; since no colour was picked, the text colour is read back
        // from the view.
        assertEquals(Color.WHITE, saved.getPixel(5, 5));
        int text = 0;
        for (int y = 940; y < 1060; y++)
            for (int x = 250; x < 650; x++)
                if (saved.getPixel(x, y) == view.getTextColor()) text++;
        assertTrue(text > 20);
        // After saving, the activity is expected to set RESULT_OK and finish.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAPhotoTheScreenCloses() {
        // Without the photo_uri extra, the activity is expected to finish right away.
        TextOverlayActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), TextOverlayActivity.class));
        assertTrue(activity.isFinishing());
    }
}
