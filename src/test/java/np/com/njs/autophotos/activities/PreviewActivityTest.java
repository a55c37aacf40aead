/*
 * Drives PreviewActivity the way users reach it, from the My Photos grid or from MainActivity
 * after a new photo. It checks the info dialog, the border tool, sharing, the hand-offs to
 * PrintActivity and BackgroundEditActivity, print-sheet mode and the exit to the success screen.
 * Each test starts from PhotoFiles.reset with one 300 x 400 blue PNG saved at 600 DPI. Most tests
 * open the preview through openFromMyPhotos, which clicks grid item 0 and builds PreviewActivity
 * from the intent that click recorded.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import io.calrivel.global.AppState;
import io.calrivel.global.s.ColorPickerDialog;
import io.calrivel.global.s.SaveAsDialog;
import io.calrivel.global.s.WebViewActivity;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.PngDpi;
import io.calrivel.sizechooser.SizeUtils;

import java.io.File;
import java.time.Duration;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.editor.BackgroundEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class PreviewActivityTest {

    File photo;

    @Before
    public void setUp() throws Exception {
        PhotoFiles.reset();
        // jobName is static and survives between tests, so it is cleared here. Otherwise the print
        // test could pass on a name left over from an earlier run.
        RecordingPrintManager.jobName = null;
        photo = PhotoFiles.photo("ID_1.png", 600, 1_000_000L);
    }

    /** Opens the preview the way My Photos does: tap the photo in the grid. */
    private PreviewActivity openFromMyPhotos() {
        MyPhotosActivity myPhotos = Robolectric.buildActivity(MyPhotosActivity.class).setup().get();
        // Lets the main-looper work MyPhotosActivity queued at setup run, so the grid is filled
        // before item 0 is clicked.
        PhotoFiles.idle();
        android.widget.GridView grid = myPhotos.findViewById(R.id.myphotos_grid);
        grid.performItemClick(grid, 0, 0);
        // Robolectric records the started intent instead of launching it. The same intent is then
        // used to build the preview by hand.
        Intent intent = shadowOf(myPhotos).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        PhotoFiles.idle();
        return preview;
    }

    @Test
    public void opensThePhotoAndShowsItsInfo() {
        PreviewActivity preview = openFromMyPhotos();
        assertEquals(View.VISIBLE, preview.bottomMenu.getVisibility());
        assertEquals(View.VISIBLE, preview.singleOptionsView.getVisibility());
        preview.infoButton.performClick();
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The expected values come from setUp: the file name, the 300 x 400 size of
        // PhotoFiles.photo and the 600 DPI it was saved with.
        assertTrue(info, info.contains("ID_1.png") && info.contains("300px") && info.contains("400px")
                && info.contains("600 DPI") && info.contains("PNG"));
    }

    @Test
    public void borderIsDrawnIntoThePhotoAndSavedWithItsDpi() throws Exception {
        PreviewActivity preview = openFromMyPhotos();
        preview.addOutlineButton.performClick();
        ColorPickerDialog border = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // Picks the red swatch in the border colour picker. Confirming it leads to a SaveAsDialog
        // for the bordered copy.
        border.findViewById(R.id.smooth_swatch_FF0000).performClick();
        border.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotoFiles.idle();

        SaveAsDialog saveAs = (SaveAsDialog) ShadowDialog.getLatestDialog();
        // Advances the main looper's clock by 4 seconds, so that delayed posts made when the
        // dialog opened run before the name is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((EditText) saveAs.findViewById(R.id.saveas_filename)).setText("bordered.png");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotoFiles.idle();
        // A second idle runs any work the first pass posted while saving.
        PhotoFiles.idle();

        File saved = new File(ImageUtils.getIdPhotosDir(), "bordered.png");
        assertTrue(saved.exists());
        // The bordered copy keeps the 600 DPI of the photo it came from.
        assertEquals(600, PngDpi.readDpi(preview, Uri.fromFile(saved)));
        Bitmap result = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // Pixel (1, 200) lies one column in from the left edge, halfway down the 400-pixel-high
        // photo, so it lies in the red border.
        assertEquals(Color.RED, result.getPixel(1, 200));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void sharesAndHandsThePhotoOnToTheSheetAndTheBackgroundEditor() {
        PreviewActivity preview = openFromMyPhotos();
        preview.shareButton.performClick();
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        preview.combineButton.performClick();
        Intent sheet = shadowOf(preview).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), sheet.getComponent().getClassName());
        // The photo's absolute path travels as the first entry of the file_paths extra that
        // PrintActivity reads.
        assertEquals(photo.getAbsolutePath(), sheet.getStringArrayExtra("file_paths")[0]);

        preview.backgroundButton.performClick();
        // Without the BACKGROUND purchase, the click records "preview" in AppState.proSource and
        // starts no activity. After IapC.setPurchased, the same click opens the editor on the
        // photo's file URI.
        assertEquals("preview", AppState.proSource);
        assertEquals(null, shadowOf(preview).getNextStartedActivity());
        IapC.setPurchased(Skus.BACKGROUND);
        preview.backgroundButton.performClick();
        Intent editor = shadowOf(preview).getNextStartedActivity();
        assertEquals(BackgroundEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), editor.getData());
        // Simulates the editor returning RESULT_OK. The preview passes that code on as its own
        // result and finishes.
        shadowOf(preview).receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aSheetOpensInPrintModeWithAGuideNamingTheDpiAndPrints() throws Exception {
        // The DPI is saved before the preview opens, so the printing guide names 450.
        SizeUtils.saveDpi(RuntimeEnvironment.getApplication(), 450);
        // With the photo deleted, the only file My Photos can list is the 600 x 900 white JPEG in
        // the prints folder, which puts the preview in print mode.
        photo.delete();
        PhotoFiles.save(ImageUtils.getPrintsDir(), "A4_1.jpg", 600, 900, Color.WHITE, 450, 1_000_000L);
        PreviewActivity preview = openFromMyPhotos();
        assertEquals(View.VISIBLE, preview.printOptionsView.getVisibility());
        assertEquals(View.GONE, preview.shareButton.getVisibility());
        preview.howToPrintButton.performClick();
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(guide).getMessage().toString().contains("450 DPI"));
        // The guide's negative button opens a help page whose URL ends in "#concept_printing".
        guide.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhotoFiles.idle();
        Intent help = shadowOf(preview).getNextStartedActivity();
        assertTrue(help.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("#concept_printing"));
        preview.printButton.performClick();
        assertTrue(RecordingPrintManager.jobName, RecordingPrintManager.jobName.startsWith("Print "));
    }

    @Test
    public void aFreshPhotoFromTheMainScreenEndsOnTheSuccessScreen() {
        AppState.hasNewPhoto = true;
        AppState.lastPhotoUri = Uri.fromFile(photo);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhotoFiles.idle();
        Intent intent = null;
        // Drains every intent MainActivity started and keeps the last one aimed at
        // PreviewActivity, skipping any others.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (PreviewActivity.class.getName().equals(next.getComponent().getClassName())) intent = next;
        }
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, preview.singleOptionsView.getVisibility());
        // Reached from the main screen, the edit button reads common_done and the back button is
        // hidden.
        assertEquals(preview.getString(R.string.common_done), preview.editButton.getText().toString());
        assertEquals(View.GONE, preview.backButton.getVisibility());
        // Back from this mode opens SaveSuccess with the photo's path and the source "ID-Photos",
        // then finishes the preview.
        preview.onBackPressed();
        Intent success = shadowOf(preview).getNextStartedActivity();
        assertEquals(SaveSuccess.class.getName(), success.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), success.getStringExtra(SaveSuccess.EXTRA_FILE_PATH));
        assertEquals("ID-Photos", success.getStringExtra(SaveSuccess.EXTRA_SOURCE));
        assertTrue(preview.isFinishing());

        Intent noPath = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).setData(Uri.fromFile(photo));
        // A preview started with only the photo URI, without the extras MainActivity adds,
        // finishes at once.
        assertTrue(Robolectric.buildActivity(PreviewActivity.class, noPath).setup().get().isFinishing());
    }
}
