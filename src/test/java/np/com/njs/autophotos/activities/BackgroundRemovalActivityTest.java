/*
 * Robolectric tests drive BackgroundRemovalActivity on a white 600 x 800 enhanced photo whose size
 * and background match what SizeSelection asks for. Each test opens the screen through open(),
 * which lets two seconds of posted main-looper work run, so the activity's checks have finished
 * before anything is asserted. The tests cover the working copy, saving through the save-as
 * dialog, the toast shown when the copy is gone, the help link, the editor launch after a reward,
 * and check views that clear on resume. tearDown clears the static reward flag so one test cannot
 * leak it into the next.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import io.calrivel.global.App;
import io.calrivel.global.s.WebViewActivity;
import io.calrivel.sizechooser.SizeSelection;

import java.nio.file.Files;
import java.time.Duration;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.editor.BackgroundEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRemovalActivityTest {

    /** The enhanced photo: 600 x 800 on the chosen white background. */
    @Before
    public void setUp() throws Exception {
        // Storage permission is granted and the app's files are prepared before the bitmap is
        // written to the enhanced file.
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.ensureFiles();
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        io.calrivel.global.FlowPictures.write(bmp, App.AppFiles.enhancedFile);
        // These statics match the bitmap exactly: 600 x 800 on white. That is why the first test
        // can expect bgClear to be true.
        SizeSelection.photoWidth = 600;
        SizeSelection.photoHeight = 800;
        SizeSelection.backgroundColor = Color.WHITE;
    }

    @After
    public void tearDown() {
        // IapC.rewardEarned is static and the reward test sets it, so it is reset after every
        // test.
        IapC.rewardEarned = false;
    }

    private BackgroundRemovalActivity open() {
        BackgroundRemovalActivity activity = Robolectric.buildActivity(BackgroundRemovalActivity.class).setup().get();
        // The activity is fully set up first; then two simulated seconds of main-looper work run
        // so delayed steps are done before the test reads any state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void checksSizeAndBackgroundOfTheWorkingCopy() throws Exception {
        BackgroundRemovalActivity activity = open();
        // The working copy (borderBgFile) must be byte-for-byte the enhanced file, because nothing
        // has edited it yet.
        assertArrayEquals(Files.readAllBytes(App.AppFiles.enhancedFile.toPath()),
                Files.readAllBytes(App.AppFiles.borderBgFile.toPath()));
        assertEquals(View.VISIBLE, activity.saveButton.getVisibility());
        // bgClear is private, so it is read through reflection; true means the white background
        // passed the check.
        java.lang.reflect.Field clear = BackgroundRemovalActivity.class.getDeclaredField("bgClear");
        clear.setAccessible(true);
        assertTrue(clear.getBoolean(activity));
    }

    /** A clear background saves straight away; the flow ends and hands the photo to the preview. */
    @Test
    public void savingTheCheckedPhotoEndsTheFlowWithItsPath() throws Exception {
        PhotoFiles.reset();
        BackgroundRemovalActivity activity = open();
        activity.saveButton.performClick();
        io.calrivel.global.s.SaveAsDialog saveAs = (io.calrivel.global.s.SaveAsDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Four simulated seconds let the dialog's posted work run before the file name is typed
        // in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((android.widget.EditText) saveAs.findViewById(R.id.saveas_filename)).setText("checked.png");
        saveAs.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Two idle passes are made so that work posted by the first pass also runs before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The photo is saved under the typed name in the ID photos directory. The flow then passes
        // it on through AppState.lastPhotoUri and hasNewPhoto and finishes.
        java.io.File saved = new java.io.File(io.calrivel.global.utils.ImageUtils.getIdPhotosDir(), "checked.png");
        assertTrue(saved.exists());
        assertEquals(saved.getAbsolutePath(), io.calrivel.global.AppState.lastPhotoUri.getPath());
        assertTrue(io.calrivel.global.AppState.hasNewPhoto);
        assertTrue(activity.isFinishing());
    }

    /** A photo that cannot be decoded for saving says so instead of leaving the screen blank. */
    @Test
    public void aSaveThatCannotStartSaysSo() {
        BackgroundRemovalActivity activity = open();
        // The working copy is deleted only after the screen has opened, so the save cannot decode
        // it. The assert proves the file was really there to delete.
        assertTrue(App.AppFiles.borderBgFile.delete());
        activity.saveButton.performClick();
        assertEquals(activity.getString(R.string.error_could_not_save_photo), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensThePrintingPage() {
        BackgroundRemovalActivity activity = open();
        activity.helpButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The help page is opened in WebViewActivity with a URL that ends in the printing anchor.
        assertTrue(next.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("#concept_printing"));
    }

    @Test
    public void aRewardOpensTheEditorOnTheWorkingCopy() {
        BackgroundRemovalActivity activity = open();
        // The reward flag is set before setBgRemoval is called directly with null, so the call
        // takes its rewarded path.
        IapC.rewardEarned = true;
        activity.setBgRemoval(null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BackgroundEditActivity.class.getName(), next.intent.getComponent().getClassName());
        // Request code 162 and output_path together point the editor back at the working copy,
        // borderBgFile.
        assertEquals(162, next.requestCode);
        assertEquals(App.AppFiles.borderBgFile.getAbsolutePath(), next.intent.getStringExtra("output_path"));
    }

    @Test
    public void checksTurnPlainAgainWhenTheScreenComesBack() {
        // The controller is kept here, not open(), so the same activity can be paused and resumed.
        org.robolectric.android.controller.ActivityController<BackgroundRemovalActivity> controller =
                Robolectric.buildActivity(BackgroundRemovalActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BackgroundRemovalActivity activity = controller.get();
        // Once the checks have run, the background check view carries a background; a pause and
        // resume clears it and the size check's.
        assertNotNull(activity.backgroundCheck.getBackground());
        controller.pause().resume();
        assertNull(activity.backgroundCheck.getBackground());
        assertNull(activity.sizeCheck.getBackground());
    }
}
