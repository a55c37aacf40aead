package np.com.njs.autophotos.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.stubserver.BackgroundRemovalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.activities.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundEditActivityTest {

    private File input;
    private File output;
    private final int background = io.calrivel.sizechooser.SizeSelection.backgroundColor;

    /** A 64 x 64 white photo with a black square in the middle. */
    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        input = new File(dir, "input.png");
        output = new File(dir, "output.png");
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 20; y < 44; y++)
            for (int x = 20; x < 44; x++)
                bmp.setPixel(x, y, Color.BLACK);
        FileOutputStream out = new FileOutputStream(input);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @After
    public void tearDown() {
        IapC.rewardEarned = false;
        io.calrivel.sizechooser.SizeSelection.backgroundColor = background;
    }

    private BackgroundEditActivity open() {
        IapC.rewardEarned = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundEditActivity.class)
                .setData(Uri.fromFile(input))
                .putExtra("output_path", output.getAbsolutePath());
        ActivityController<BackgroundEditActivity> controller = Robolectric.buildActivity(BackgroundEditActivity.class, intent).setup();
        settle();
        BackgroundEditActivity activity = controller.get();
        // The first undo step is saved in the background, and the tools wait for it ("edited").
        try {
            java.lang.reflect.Field edited = BackgroundEditActivity.class.getDeclaredField("edited");
            edited.setAccessible(true);
            for (int i = 0; i < 150 && !edited.getBoolean(activity); i++) {
                Thread.sleep(100);
                settle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    /** Lets the background saves finish until the undo button shows the count. */
    private static void awaitUndoCount(BackgroundEditActivity activity, String count) throws InterruptedException {
        for (int i = 0; i < 50 && !count.contentEquals(activity.undoButton.getText()); i++) {
            Thread.sleep(100);
            settle();
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void withoutAnUnlockTheEditorClosesAfterItsMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundEditActivity.class)
                .setData(Uri.fromFile(input));
        BackgroundEditActivity activity = Robolectric.buildActivity(BackgroundEditActivity.class, intent).setup().get();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsThePhotoAndKeepsStepZero() throws Exception {
        BackgroundEditActivity activity = open();
        assertNotNull(activity.photoBitmap);
        assertEquals(64, activity.photoBitmap.getWidth());
        assertEquals(1, ImageUtils.getUndoDir(activity).listFiles().length);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void autoEraseRemovesTheTappedBackground() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        EditorUtils.StrokeState tool = (EditorUtils.StrokeState) activity.findViewById(R.id.bg_tool_erase).getTag();
        assertEquals(10, tool.id);

        // the image matrix maps view to bitmap 1:1 until the attacher reports another one
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        System.arraycopy(identity, 0, getMatrix(activity), 0, 9);
        View view = activity.previewView;
        activity.onEditTouch(view, event(MotionEvent.ACTION_DOWN, 2, 2));
        activity.onEditTouch(view, event(MotionEvent.ACTION_UP, 2, 2));
        awaitUndoCount(activity, "1");

        assertEquals(0, activity.photoBitmap.getPixel(2, 2));
        assertEquals(Color.BLACK, activity.photoBitmap.getPixel(30, 30));
        assertEquals("1", activity.undoButton.getText().toString());
    }

    @Test
    public void saveWritesTheResultToTheOutputPath() throws Exception {
        BackgroundEditActivity activity = open();
        activity.saveButton.performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(output.exists());
        Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(output));
        assertEquals(64, saved.getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Points the app's base-URL setting at the stand-in server and presses the autofix button. */
    private BackgroundEditActivity autofix(BackgroundRemovalServer server) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("base_url_prefs", 0).edit().putString("base_url", server.baseUrl()).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("key_SOIDFUKEN", 18).commit();
        BackgroundEditActivity activity = open();
        activity.autofixButton.performClick();
        for (int i = 0; i < 50 && activity.uploading; i++) {
            Thread.sleep(100);
            settle();
        }
        settle();
        return activity;
    }

    /**
     * The online removal end to end: the stand-in counts one removal, makes the white border
     * transparent, and the saved photo gets the colour picked in the save dialog behind the square.
     */
    @Test
    public void autofixThroughTheServerAndSaveOnAColour() throws Exception {
        BackgroundRemovalServer server = new BackgroundRemovalServer(3, 10).start(0);
        try {
            BackgroundEditActivity activity = autofix(server);
            assertEquals(java.util.Arrays.asList("GET", "POST"), server.calls());
            assertEquals(2, server.remaining());
            byte[] sent = server.uploads().get(0);
            assertEquals(64, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
            assertEquals(0, Color.alpha(activity.photoBitmap.getPixel(5, 5)));
            assertEquals(Color.BLACK, activity.photoBitmap.getPixel(30, 30));
            assertEquals("1", activity.undoButton.getText().toString());

            activity.saveButton.performClick();
            settle();
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.smooth_swatch_0099FF).performClick();
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(output));
            assertEquals(0xFF0099FF, saved.getPixel(5, 5));
            assertEquals(Color.BLACK, saved.getPixel(30, 30));
        } finally {
            server.stop();
        }
    }

    /** With no removals left the app says so, offers to buy more, and uploads nothing. */
    @Test
    public void autofixWithNoQuotaLeftSaysSo() throws Exception {
        BackgroundRemovalServer server = new BackgroundRemovalServer(0, 10).start(0);
        try {
            BackgroundEditActivity activity = autofix(server);
            assertEquals(java.util.Arrays.asList("GET"), server.calls());
            assertEquals(activity.getString(R.string.online_use_warn), activity.autofixDetailText.getText().toString());
            assertEquals(activity.getString(R.string.online_quotabuy), activity.autofixButton.getText().toString());
            assertTrue(activity.autofixButton.isEnabled());
            assertEquals(Color.WHITE, activity.photoBitmap.getPixel(5, 5));
        } finally {
            server.stop();
        }
    }

    /**
     * Extract: a triangle tapped on the lasso view over the photo's middle is cleared by Fill.
     */
    @Test
    public void extractClearsTheInsideOfTheLasso() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_extract).performClick();
        settle();
        MagneticLassoView lasso = activity.lassoView;
        assertEquals(View.VISIBLE, lasso.getVisibility());
        assertTrue(lasso.getWidth() > 0);
        // view point of bitmap pixel (x, y)
        float scale = Math.min(lasso.getWidth(), lasso.getHeight()) / 64f;
        float left = (lasso.getWidth() - 64 * scale) / 2, top = (lasso.getHeight() - 64 * scale) / 2;
        float[][] points = {{0, 32}, {32, 2}, {62, 32}, {32, 62}, {0, 32}};
        for (float[] p : points) {
            float x = left + p[0] * scale, y = top + p[1] * scale;
            lasso.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
            lasso.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        }
        assertTrue(!lasso.getPath().isEmpty());
        activity.findViewById(R.id.bg_extract_fill).performClick();
        awaitUndoCount(activity, "1");
        assertEquals(0, Color.alpha(activity.photoBitmap.getPixel(32, 32)));
        assertEquals(255, Color.alpha(activity.photoBitmap.getPixel(2, 2)));
        assertEquals("1", activity.undoButton.getText().toString());
    }

    private static float[] getMatrix(BackgroundEditActivity activity) {
        try {
            java.lang.reflect.Field f = BackgroundEditActivity.class.getDeclaredField("imageMatrix");
            f.setAccessible(true);
            return (float[]) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
