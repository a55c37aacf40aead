/*
 * Exercises BackgroundEditActivity on a 64 x 64 white PNG with a black square on pixels 20 to 43,
 * written to the app cache in setUp. The tests cover loading, auto and manual erase, lasso
 * extract, undo and redo, the backdrop cycle, the magnifier lens, the online autofix against a
 * local BackgroundRemovalServer, and saving onto a colour. The editor saves its undo steps on
 * other threads. So open and awaitUndoCount alternate real sleeps with settle, which runs UI tasks
 * and advances the main looper, until the private edited flag or the undo count shows the work is
 * done. Touches go through tap and drag, which reset the private imageMatrix to the identity so
 * that view points equal bitmap pixels.
 */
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
    /**
     * Captured when each test instance is built, so tearDown can put back whatever a test's colour
     * choice left in this static.
     */
    private final int background = io.calrivel.sizechooser.SizeSelection.backgroundColor;

    /** A 64 x 64 white photo with a black square in the middle. */
    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        input = new File(dir, "input.png");
        output = new File(dir, "output.png");
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // Rows and columns 20 to 43 make a 24-pixel square with a 20-pixel white margin on every
        // side: 20 + 24 + 20 = 64.
        for (int y = 20; y < 44; y++)
            for (int x = 20; x < 44; x++)
                bmp.setPixel(x, y, Color.BLACK);
        io.calrivel.global.FlowPictures.write(bmp, input);
    }

    @After
    public void tearDown() {
        // open sets this static to true. Resetting it keeps the tests without an unlock seeing
        // false.
        IapC.rewardEarned = false;
        io.calrivel.sizechooser.SizeSelection.backgroundColor = background;
    }

    private BackgroundEditActivity open() {
        // The unlock must be set before the activity is built. Without it, the editor shows a
        // message and closes, as the first test checks.
        IapC.rewardEarned = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundEditActivity.class)
                .setData(Uri.fromFile(input))
                .putExtra("output_path", output.getAbsolutePath());
        ActivityController<BackgroundEditActivity> controller = Robolectric.buildActivity(BackgroundEditActivity.class, intent).setup();
        settle();
        BackgroundEditActivity activity = controller.get();
        // The first undo step is saved in the background, and the tools wait for it ("edited").
        try {
            // edited is private, so it is read by reflection. The wait lasts at most 150 rounds of
            // 100 ms, about 15 seconds.
            java.lang.reflect.Field edited = BackgroundEditActivity.class.getDeclaredField("edited");
            edited.setAccessible(true);
            for (int i = 0; i < 150 && !edited.getBoolean(activity); i++) {
                Thread.sleep(100);
                settle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Turns a missing field or an interrupted sleep into a test failure, not a checked
            // exception the callers would have to declare.
            throw new AssertionError(e);
        }
        return activity;
    }

    private static void settle() {
        // Five passes, because each pass can post more UI work or delays of its own. Each pass
        // runs the pending and delayed UI tasks, then moves the clock 3 seconds.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    /** Lets the background saves finish until the undo button shows the count. */
    private static void awaitUndoCount(BackgroundEditActivity activity, String count) throws InterruptedException {
        // Waits at most 50 rounds of 100 ms and returns quietly on timeout. The assertion that
        // follows reports the failure.
        for (int i = 0; i < 50 && !count.contentEquals(activity.undoButton.getText()); i++) {
            Thread.sleep(100);
            settle();
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with no modifier keys, which is all the
        // editor's touch code is given.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void withoutAnUnlockTheEditorClosesAfterItsMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundEditActivity.class)
                .setData(Uri.fromFile(input));
        BackgroundEditActivity activity = Robolectric.buildActivity(BackgroundEditActivity.class, intent).setup().get();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the message is what closes the editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    /** The editor that closed for want of an unlock has no views; a focus change must not crash it. */
    @Test
    public void aFocusChangeWithoutAnUnlockDoesNotCrash() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundEditActivity.class)
                .setData(Uri.fromFile(input));
        // Passes if the focus change does not throw.
        Robolectric.buildActivity(BackgroundEditActivity.class, intent).setup().get().onWindowFocusChanged(false);
    }

    /** A step whose file cannot be written is not recorded, and the next edit still is. */
    @Test
    public void aFailedStepSaveLeavesLaterStepsRecorded() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        activity.pushHistory(new File(output, "step"), false, false);
        // Here the count is not expected to reach "1". The wait only gives the failed save time to
        // end, and the empty text after it shows nothing was recorded.
        awaitUndoCount(activity, "1"); // lets the failed save end
        assertEquals("", activity.undoButton.getText().toString());
        tap(activity, 2, 2);
        awaitUndoCount(activity, "1");
        // A normal tap afterwards is still recorded as step "1".
        assertEquals("1", activity.undoButton.getText().toString());
    }

    /** Loaded by its first step, the backdrop palette still shows every colour and the chessboard. */
    @Test
    public void theLazilyLoadedPaletteCyclesEveryColour() throws Exception {
        java.lang.reflect.Field length = EditorUtils.ColorPalette.class.getDeclaredField("cycleLength");
        length.setAccessible(true);
        // Setting the private static cycleLength to 0 puts the palette back to not loaded, so the
        // first next call has to load it.
        length.setInt(null, 0);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 7; i++) {
            android.graphics.drawable.Drawable d = EditorUtils.ColorPalette.next(RuntimeEnvironment.getApplication());
            // Any drawable that is not a ColorDrawable, such as the chessboard, counts as 0. Seven
            // distinct values therefore mean six colours plus the chessboard.
            seen.add(d instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) d).getColor() : 0);
        }
        assertEquals(7, seen.size());
    }

    /** The tint covers the bitmap where it is drawn: fitted at layout, inside the padding. */
    @Test
    public void theTintFollowsTheLaidOutBitmapInsideThePadding() {
        np.com.njs.autophotos.view.TintedImageView view = new np.com.njs.autophotos.view.TintedImageView(RuntimeEnvironment.getApplication());
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        view.setImageBitmap(bmp);
        view.setPadding(10, 10, 10, 10);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // With padding 10, the content area is pixels 10 to 89. The 40 x 40 bitmap, fitted centred
        // by the default scale type, is scaled to 80 and covers it exactly.
        view.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(drawn));
        // Point (5, 5) lies in the padding, where nothing is drawn. Point (85, 85) lies on the
        // bitmap, where the tint lowers the red of white while green stays above 200.
        assertEquals(0, drawn.getPixel(5, 5));
        assertTrue(Color.red(drawn.getPixel(85, 85)) < 200 && Color.green(drawn.getPixel(85, 85)) > 200);
    }

    /** A null image matrix is the identity, as for any ImageView. */
    @Test
    public void aNullImageMatrixIsAccepted() {
        // Passes if setImageMatrix(null) does not throw.
        new np.com.njs.autophotos.view.TintedImageView(RuntimeEnvironment.getApplication()).setImageMatrix(null);
    }

    @Test
    public void loadsThePhotoAndKeepsStepZero() throws Exception {
        BackgroundEditActivity activity = open();
        assertNotNull(activity.photoBitmap);
        assertEquals(64, activity.photoBitmap.getWidth());
        // A freshly opened photo has exactly one file in the undo folder: step zero, which the
        // undo counter does not show.
        assertEquals(1, ImageUtils.getUndoDir(activity).listFiles().length);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void autoEraseRemovesTheTappedBackground() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        EditorUtils.ToolSpec tool = (EditorUtils.ToolSpec) activity.findViewById(R.id.bg_tool_erase).getTag();
        assertEquals(10, tool.id);

        // Point (2, 2) is in the white margin. After auto erase, it is fully transparent (0) while
        // the square at (30, 30) stays black.
        tap(activity, 2, 2);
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
        // The editor reads its server address from this preference, so its requests reach the
        // local server.
        app.getSharedPreferences("base_url_prefs", 0).edit().putString("base_url", server.baseUrl()).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("key_SOIDFUKEN", 18).commit();
        BackgroundEditActivity activity = open();
        activity.autofixButton.performClick();
        // Waits while the uploading flag is set, for at most 50 rounds of 100 ms.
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
            // One quota check and one upload. The upload uses one removal: 3 becomes 2.
            assertEquals(2, server.remaining());
            byte[] sent = server.uploads().get(0);
            // The uploaded bytes decode to a 64-pixel-wide image, so the whole photo is sent.
            assertEquals(64, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
            assertEquals(0, Color.alpha(activity.photoBitmap.getPixel(5, 5)));
            assertEquals(Color.BLACK, activity.photoBitmap.getPixel(30, 30));
            // The server's result becomes undo step "1", with the margin transparent and the
            // square kept.
            assertEquals("1", activity.undoButton.getText().toString());

            activity.saveButton.performClick();
            settle();
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.smooth_swatch_0099FF).performClick();
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(output));
            // The saved file puts the picked 0099FF colour, fully opaque, where the margin was
            // cleared, and keeps the square black.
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
            // The button stays enabled to offer buying more, and the photo keeps its white margin.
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
        // A diamond through the middle of each side, closed at its first point. It encloses the
        // centre (32, 32) but not the corner (2, 2).
        float[][] points = {{0, 32}, {32, 2}, {62, 32}, {32, 62}, {0, 32}};
        for (float[] p : points) {
            float x = left + p[0] * scale, y = top + p[1] * scale;
            // Each point is set by a down and up at the same spot, a tap rather than a drag.
            lasso.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
            lasso.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        }
        assertTrue(!lasso.getPath().isEmpty());
        activity.findViewById(R.id.bg_extract_fill).performClick();
        awaitUndoCount(activity, "1");
        assertEquals(0, Color.alpha(activity.photoBitmap.getPixel(32, 32)));
        // Fill clears only the inside: the centre becomes transparent while the corner stays
        // opaque.
        assertEquals(255, Color.alpha(activity.photoBitmap.getPixel(2, 2)));
        assertEquals("1", activity.undoButton.getText().toString());
    }

    /** Taps bitmap pixel (x, y) with the tool in hand. */
    private static void tap(BackgroundEditActivity activity, int x, int y) {
        // A tap is a drag of zero length: down and up at the same pixel, with no moves.
        drag(activity, x, x, y);
    }

    /**
     * Drags bitmap pixels (x0, y) to (x1, y) with the tool in hand. The image matrix maps view to
     * bitmap 1:1 until the attacher reports another one.
     */
    private static void drag(BackgroundEditActivity activity, int x0, int x1, int y) {
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        // Written into the array the activity itself holds, so its touch handling reads the
        // identity.
        System.arraycopy(identity, 0, getMatrix(activity), 0, 9);
        activity.onEditTouch(activity.previewView, event(MotionEvent.ACTION_DOWN, x0, y));
        // Moves go every 4 pixels from x0 + 4 up to x1. For 4 to 60 that is x = 8, 12, ..., 60,
        // fourteen moves, before the up at 60.
        for (int x = x0 + 4; x <= x1; x += 4)
            activity.onEditTouch(activity.previewView, event(MotionEvent.ACTION_MOVE, x, y));
        activity.onEditTouch(activity.previewView, event(MotionEvent.ACTION_UP, x1, y));
    }

    /** The manual brush erases along the drag, and its restore brush paints the photo back. */
    @Test
    public void manualBrushesEraseAndRestoreAlongTheDrag() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_manual).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        drag(activity, 4, 60, 8);
        awaitUndoCount(activity, "1");
        // Row 8 lies above the square, so the drag erases (30, 8) while (30, 40) inside the square
        // stays black.
        assertEquals(0, Color.alpha(activity.photoBitmap.getPixel(30, 8)));
        assertEquals(Color.BLACK, activity.photoBitmap.getPixel(30, 40));

        activity.findViewById(R.id.bg_tool_restore).performClick();
        drag(activity, 4, 60, 8);
        awaitUndoCount(activity, "2");
        // The restore brush along the same row paints the original white back and becomes step
        // "2".
        assertEquals(Color.WHITE, activity.photoBitmap.getPixel(30, 8));
    }

    /**
     * Two steps count "2"; undo brings the square back and offers one redo; a new step drops the
     * redo branch and deletes its file.
     */
    @Test
    public void undoAndRedoFollowTheStepsAndANewStepEndsTheRedoBranch() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        tap(activity, 2, 2);
        awaitUndoCount(activity, "1");
        tap(activity, 30, 30);
        awaitUndoCount(activity, "2");
        // The second tap, inside the square, erases the square too.
        assertEquals(0, activity.photoBitmap.getPixel(30, 30));
        File[] steps = ImageUtils.getUndoDir(activity).listFiles();
        java.util.Arrays.sort(steps);
        // After sorting, the last file is the newest step, the one undo and a new step should
        // drop.
        File newest = steps[steps.length - 1];

        activity.undoButton.performClick();
        assertEquals("1", activity.undoButton.getText().toString());
        assertEquals("1", activity.redoButton.getText().toString());
        assertEquals(Color.BLACK, activity.photoBitmap.getPixel(30, 30));
        // After undo, the square is back but the earlier erase at (2, 2) remains.
        assertEquals(0, activity.photoBitmap.getPixel(2, 2));

        activity.redoButton.performClick();
        assertEquals("2", activity.undoButton.getText().toString());
        assertEquals(0, activity.photoBitmap.getPixel(30, 30));

        activity.undoButton.performClick();
        Thread.sleep(1100); // step files are named by the second
        tap(activity, 30, 30);
        awaitUndoCount(activity, "2");
        assertEquals("", activity.redoButton.getText().toString());
        assertTrue(!newest.exists());
        // The new step after an undo clears the redo count, deletes the dropped step's file and
        // disables redo.
        assertTrue(!activity.redoButton.isEnabled());
    }

    /** The backdrop behind the photo runs through the six colours and the chessboard. */
    @Test
    public void theBackdropButtonCyclesEveryColourAndTheChessboard() throws Exception {
        BackgroundEditActivity activity = open();
        // The backdrop is the background of the lens's first child, which each click on the
        // chessboard button replaces.
        View lensContent = activity.magnifier.getChildAt(0);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 7; i++) {
            activity.findViewById(R.id.chessBoardChangeButton).performClick();
            android.graphics.drawable.Drawable backdrop = lensContent.getBackground();
            seen.add(backdrop instanceof android.graphics.drawable.ColorDrawable
                    ? ((android.graphics.drawable.ColorDrawable) backdrop).getColor() : 0);
        }
        // The expected set is 0 for the chessboard plus six opaque colours.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(0, 0xFFFFFFFF, 0xFFF0F0F0, 0xFFFFFDD0,
                0xFF0099FF, 0xFF4169E1, 0xFFFF0000)), seen);
    }

    /**
     * The lens over a tool follows the finger, shows the spot under it 1.5 times larger and hides
     * when the finger lifts: the square, 2h wide on screen, is dark 1.25h from the lens centre and
     * light 1.75h from it.
     */
    @Test
    public void theLensMagnifiesTheTouchedSpot() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        settle();
        android.view.ViewGroup magnifier = activity.magnifier;
        View source = magnifier.getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new android.graphics.Canvas(screen));
        int y = screen.getHeight() / 2, first = -1, last = -1;
        for (int x = 0; x < screen.getWidth(); x++)
            if (Color.red(screen.getPixel(x, y)) < 128) {
                if (first < 0) first = x;
                last = x;
            }
        // Scans the middle row for dark pixels. first and last are the square's edges on screen,
        // half is its half-width h. For example, first = 100 and last = 199 give centre 149.5 and
        // h = 50.
        float centre = (first + last) / 2f, half = (last - first + 1) / 2f;
        // auto erase changes nothing before the finger lifts
        magnifier.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, first - 3, y));
        // The finger goes down 3 pixels left of the square and moves to its centre. The auto tool
        // changes nothing until it lifts.
        magnifier.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, centre, y));

        int radius = np.com.njs.autophotos.view.MagnifierView.RADIUS;
        Bitmap drawn = Bitmap.createBitmap(magnifier.getWidth(), 2 * radius, Bitmap.Config.ARGB_8888);
        magnifier.draw(new android.graphics.Canvas(drawn));
        // The lens is drawn radius pixels in from the right edge and centred on row radius, which
        // is why drawn is 2 * radius high.
        int lensX = magnifier.getWidth() - radius;
        for (int side : new int[]{-1, 1}) {
            // At 1.5 times, the square's half-width h appears as 1.5h. With h = 50, it reaches 75
            // from the centre, so 62.5 is dark and 87.5 is light.
            assertTrue(Color.red(drawn.getPixel(Math.round(lensX + side * 1.25f * half), radius)) < 128);
            assertTrue(Color.red(drawn.getPixel(Math.round(lensX + side * 1.75f * half), radius)) > 200);
        }

        magnifier.dispatchTouchEvent(event(MotionEvent.ACTION_UP, centre, y));
        source.draw(new android.graphics.Canvas(screen));
        magnifier.draw(new android.graphics.Canvas(drawn));
        for (int x = lensX - radius; x < magnifier.getWidth(); x += 4)
            assertEquals(screen.getPixel(x, 5), drawn.getPixel(x, 5));
    }

    /**
     * With the magnet on, a lasso point dropped within MARK_SIZE of the square's edge ends on the
     * edge; a point far from any edge, or one dropped with the magnet off, stays where it is.
     */
    @Test
    public void lassoPointsSnapToNearEdgesOnlyWithTheMagnet() throws Exception {
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_extract).performClick();
        settle();
        Thread.sleep(300); // the edge scan for the new fit
        settle();
        MagneticLassoView lasso = activity.lassoView;
        // The magnet is on by default.
        assertTrue(activity.stickyCheck.isChecked());
        float scale = Math.min(lasso.getWidth(), lasso.getHeight()) / 64f;
        float left = (lasso.getWidth() - 64 * scale) / 2, top = (lasso.getHeight() - 64 * scale) / 2;
        float edgeX = left + 20 * scale, edgeY = top + 36 * scale; // an edge point of the scan
        // Half a mark away keeps the drop within MARK_SIZE of the edge point.
        float near = MagneticLassoView.MARK_SIZE / 2;

        // The first drop only starts the lasso, away from the square. Its end is not checked.
        float[] end = drop(lasso, left + 5 * scale, edgeY);
        end = drop(lasso, edgeX - near, edgeY - 1);
        assertEquals(edgeX, end[0], 0.01f);
        // A drop half a mark left of and 1 pixel above the edge point ends exactly on it.
        assertEquals(edgeY, end[1], 0.01f);
        end = drop(lasso, left + 8 * scale, top + 50 * scale);
        // Bitmap point (8, 50) is 12 pixels left of the square's column 20 and beyond its row 43,
        // so it stays where it was dropped.
        assertEquals(left + 8 * scale, end[0], 0.01f);

        activity.stickyCheck.setChecked(false);
        end = drop(lasso, edgeX - near, edgeY - 1);
        // With the magnet off, the same near drop keeps its own position.
        assertEquals(edgeX - near, end[0], 0.01f);
    }

    /** Taps a lasso point and returns where the lasso now ends. */
    private static float[] drop(MagneticLassoView lasso, float x, float y) {
        lasso.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        lasso.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        float[] points = lasso.getPath().approximate(0.5f);
        // Path.approximate returns triples of fraction, x and y, so the last two values are the
        // lasso's end point.
        return new float[]{points[points.length - 2], points[points.length - 1]};
    }

    /**
     * Smooth edges: on a photo cut along a diagonal, the subject's pixels next to the cut take
     * some of the chosen colour, while those further in keep theirs.
     */
    @Test
    public void smoothEdgesBlendTheCutIntoTheColour() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                bmp.setPixel(x, y, y > x ? Color.BLACK : Color.WHITE);
        io.calrivel.global.FlowPictures.write(bmp, input);
        BackgroundEditActivity activity = open();
        activity.findViewById(R.id.bg_mode_auto).performClick();
        activity.findViewById(R.id.bg_tool_erase).performClick();
        // Point (60, 3) is in the white triangle, which auto erase clears up to the diagonal.
        tap(activity, 60, 3);
        awaitUndoCount(activity, "1");

        activity.saveButton.performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.smooth_swatch_0099FF).performClick();
        android.widget.SeekBar slider = dialog.findViewById(R.id.actionSlider);
        // Calls the slider's listener directly with progress 30 and fromUser true, as a drag to
        // that value would.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(output));
        assertEquals(0xFF0099FF, saved.getPixel(30, 26));
        assertTrue(Color.blue(saved.getPixel(30, 32)) > 100);
        // In column 30 the cut is at y = 30. Row 26 was cleared and takes the exact colour, row
        // 32, two pixels inside the black, picks up blue, and row 45 stays pure black.
        assertEquals(Color.BLACK, saved.getPixel(30, 45));
    }

    private static float[] getMatrix(BackgroundEditActivity activity) {
        try {
            java.lang.reflect.Field f = BackgroundEditActivity.class.getDeclaredField("imageMatrix");
            f.setAccessible(true);
            // The field holds an array, so this returns the activity's own array. Writes to it
            // change the matrix the activity uses.
            return (float[]) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
