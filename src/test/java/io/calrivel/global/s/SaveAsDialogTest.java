/*
 * Checks the save-as dialog opened from the photo preview. Its default file name and type come
 * from the stored file-type setting. Typing a name with another extension switches the type, and
 * choosing a type rewrites the extension. setUp resets PhotoFiles and creates the photo the
 * preview is opened on. Cancel is expected to show the not-saved toast and leave the preview open,
 * with nothing added to the photos folder.
 */
package io.calrivel.global.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import io.calrivel.global.R;
import io.calrivel.global.utils.ImageUtils;

import java.io.File;
import java.time.Duration;

import np.com.njs.autophotos.activities.PhotoFiles;
import np.com.njs.autophotos.activities.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveAsDialogTest {

    /**
     * Source photo, created fresh in setUp for each test and passed to the preview both as a file
     * URI and as an absolute path.
     */
    File photo;

    @Before
    public void setUp() throws Exception {
        PhotoFiles.reset();
        photo = PhotoFiles.photo("ID_1.png", 600, 1_000_000L);
    }

    private PreviewActivity preview() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .setData(Uri.fromFile(photo)).putExtra(PreviewActivity.filePathExtra, photo.getAbsolutePath());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private SaveAsDialog openSaveAs(PreviewActivity preview) {
        preview.findViewById(np.com.njs.autophotos.activities.R.id.preview_btn_saveas).performClick();
        SaveAsDialog dialog = (SaveAsDialog) ShadowDialog.getLatestDialog();
        // Advances the main looper by four seconds of simulated time, so anything the dialog posts
        // with a delay of up to four seconds has run before its fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return dialog;
    }

    @Test
    public void defaultNameAndTypeFollowTheSettingsThenTheTypedNameAndCancelKeepsThePreviewOpen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("OUOIUFD", Context.MODE_PRIVATE)
                .edit().putString("im.asifoaioj", "PNG (.png)").commit();
        PreviewActivity preview = preview();
        SaveAsDialog dialog = openSaveAs(preview);
        EditText name = dialog.findViewById(R.id.saveas_filename);
        RadioGroup type = dialog.findViewById(R.id.saveas_type);
        assertEquals(R.id.saveas_type_png, type.getCheckedRadioButtonId());
        // The default name is seventeen digits followed by .png, the extension coming from the
        // file-type value stored at the start of the test.
        assertTrue(name.getText().toString().matches("\\d{17}\\.png"));

        // The colon is expected to become an underscore and the .jpg extension to select the JPEG
        // button; checking PNG then swaps only the extension, giving my_photo.png.
        name.setText("my:photo.jpg");
        assertEquals(R.id.saveas_type_jpg, type.getCheckedRadioButtonId());
        type.check(R.id.saveas_type_png);
        assertEquals("my_photo.png", name.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhotoFiles.idle();
        // After Cancel the not-saved toast appears, the preview keeps running, and the photos
        // folder still holds exactly one file, so nothing new was written.
        assertEquals(preview.getString(R.string.error_could_not_save_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(!preview.isFinishing());
        assertEquals(1, ImageUtils.getIdPhotosDir().listFiles().length);
    }
}
