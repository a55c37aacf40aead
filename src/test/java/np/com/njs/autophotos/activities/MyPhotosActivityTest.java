/*
 * Robolectric tests of the My photos screen check the grid order and opening a photo in preview,
 * and that a listed photo serializes. They also check that the grid reloads after a return, after
 * a result of 1 and after a load cut short, and they cover combining, sharing and deleting a
 * selection. setUp writes two ID photos and a print sheet through PhotoFiles; the grid lists them
 * newer, sheet, older. Tests call PhotoFiles.idle() after each step that starts loading before
 * reading the grid or AppState. backFrom replays a return from a child screen in the order Android
 * uses.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import io.calrivel.global.AppState;
import io.calrivel.global.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosActivityTest {

    /**
     * Each test gets these files fresh from setUp.
     */
    File older, newer, sheet;

    @Before
    public void setUp() throws Exception {
        PhotoFiles.reset();
        // The last arguments of the three calls are 1,000,000 for older, 3,000,000 for newer and
        // 2,000,000 for sheet. The grid order asserted below follows them from largest to
        // smallest.
        older = PhotoFiles.photo("ID_1.png", 300, 1_000_000L);
        newer = PhotoFiles.photo("ID_2.jpg", 300, 3_000_000L);
        sheet = PhotoFiles.save(ImageUtils.getPrintsDir(), "4x6_1.jpg", 1200, 1800, 0xFFFFFFFF, 300, 2_000_000L);
    }

    private MyPhotosActivity open() {
        MyPhotosActivity activity = Robolectric.buildActivity(MyPhotosActivity.class).setup().get();
        PhotoFiles.idle();
        return activity;
    }

    private View cell(MyPhotosActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.myphotos_grid);
        // getView is called with no view to recycle, so a fresh cell is built each time; tests use
        // it to reach a checkbox or to get a thumbnail drawn.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void listsPhotosAndSheetsNewestFirstAndOpensOneInPreview() {
        MyPhotosActivity activity = open();
        GridView grid = activity.findViewById(R.id.myphotos_grid);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(newer.getAbsolutePath(), AppState.getInstance().photos.get(0).getPath());
        assertEquals(sheet.getAbsolutePath(), AppState.getInstance().photos.get(1).getPath());
        assertEquals(older.getAbsolutePath(), AppState.getInstance().photos.get(2).getPath());

        // Position 1 is the sheet. The preview intent carries it three ways: as data, as
        // filePathExtra and with the "lakjf" flag set.
        grid.performItemClick(grid, 1, 1);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Uri.fromFile(sheet), preview.getData());
        assertEquals(sheet.getAbsolutePath(), preview.getStringExtra(PreviewActivity.filePathExtra));
        assertTrue(preview.getBooleanExtra("lakjf", false));
    }

    /** A listed photo, thumbnail drawn, passes as a serializable extra and comes back whole. */
    @Test
    public void aListedPhotoSurvivesSerializing() throws Exception {
        MyPhotosActivity activity = open();
        // Building cell 0 makes the newest photo's thumbnail; the idle that follows lets it
        // finish.
        cell(activity, 0);
        PhotoFiles.idle();
        io.calrivel.global.button.MediaItem item = AppState.getInstance().photos.get(0);
        assertTrue(item.getThumbnail() != null);
        item.setSelected(true);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putSerializable("photo", item);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // The bundle really goes through a Parcel, so the item is serialized, not just passed by
        // reference.
        bundle.writeToParcel(parcel, 0);
        // The read position is set back to 0 before the data written just before it is read.
        parcel.setDataPosition(0);
        android.os.Bundle read = android.os.Bundle.CREATOR.createFromParcel(parcel);
        io.calrivel.global.button.MediaItem copy = (io.calrivel.global.button.MediaItem) read.getSerializable("photo");
        // The Uri and the selected flag survive the round trip.
        assertEquals(Uri.fromFile(newer), copy.getUri());
        assertTrue(copy.isSelected());
    }

    /** Back from a preview or a print sheet, the grid shows the photos on disk again. */
    @Test
    public void gridIsReloadedAfterPreviewAndPrintClose() {
        org.robolectric.android.controller.ActivityController<MyPhotosActivity> controller =
                Robolectric.buildActivity(MyPhotosActivity.class).setup();
        MyPhotosActivity activity = controller.get();
        PhotoFiles.idle();
        GridView grid = activity.findViewById(R.id.myphotos_grid);
        grid.performItemClick(grid, 0, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        // After returning from preview, all three files are still on disk and the grid shows
        // three.
        backFrom(controller, Robolectric.buildActivity(PreviewActivity.class, preview).setup(), preview);
        assertEquals(3, ((GridView) activity.findViewById(R.id.myphotos_grid)).getAdapter().getCount());

        ((CheckBox) cell(activity, 0).findViewById(R.id.photo_check)).performClick();
        activity.findViewById(R.id.myphotos_option_combine).performClick();
        Intent print = shadowOf(activity).getNextStartedActivity();
        // The oldest photo is deleted while the print screen is open; the reload on return must
        // drop it and leave two.
        assertTrue(older.delete());
        backFrom(controller, Robolectric.buildActivity(PrintActivity.class, print).setup(), print);
        assertEquals(2, ((GridView) activity.findViewById(R.id.myphotos_grid)).getAdapter().getCount());
    }

    /** A preview that returns result 1 leaves its photo selected after My photos resumes. */
    @Test
    public void resultOneKeepsThePreviewedPhotoSelected() {
        org.robolectric.android.controller.ActivityController<MyPhotosActivity> controller =
                Robolectric.buildActivity(MyPhotosActivity.class).setup();
        MyPhotosActivity activity = controller.get();
        PhotoFiles.idle();
        GridView grid = activity.findViewById(R.id.myphotos_grid);
        grid.performItemClick(grid, 1, 1);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        // The result arrives while paused, as it would on return, and the resume follows. Code 1
        // makes the previewed sheet the only selection and turns selection mode on.
        shadowOf(activity).receiveResult(preview, 1, null);
        controller.resume();
        PhotoFiles.idle();
        assertEquals(1, AppState.getInstance().selectedPhotos.size());
        assertEquals(sheet.getAbsolutePath(), AppState.getInstance().selectedPhotos.get(0).getPath());
        assertTrue(activity.selectionMode);
    }

    /** Left while the photos are still loading, the screen loads them when it comes back. */
    @Test
    public void aLoadStoppedByLeavingRunsAgainOnReturn() {
        ArrayList<Runnable> loads = new ArrayList<>();
        // Loads are only collected here, not run, so the first load is still waiting when the
        // screen is paused.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads::add);
        org.robolectric.android.controller.ActivityController<MyPhotosActivity> controller =
                Robolectric.buildActivity(MyPhotosActivity.class).setup();
        controller.pause();
        controller.resume();
        // The collected loads are copied before they run, since running them may add more to the
        // list.
        for (Runnable load : new ArrayList<>(loads)) load.run();
        PhotoFiles.idle();
        assertEquals(3, ((GridView) controller.get().findViewById(R.id.myphotos_grid)).getAdapter().getCount());
    }

    /** As Android orders it: My photos gets the result and resumes before the closed screen is destroyed. */
    private static void backFrom(org.robolectric.android.controller.ActivityController<MyPhotosActivity> myPhotos,
                                 org.robolectric.android.controller.ActivityController<?> child, Intent intent) {
        PhotoFiles.idle();
        child.pause();
        myPhotos.pause();
        // The result is a cancel with no data, so the reload checked afterwards comes from the
        // return itself, not from a result.
        shadowOf(myPhotos.get()).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        myPhotos.resume();
        PhotoFiles.idle();
        // The child is destroyed only after My photos has resumed and loaded, as the order above
        // describes.
        child.stop().destroy();
        PhotoFiles.idle();
    }

    @Test
    public void selectedPhotosAreCombinedIntoASheetOncePaid() {
        MyPhotosActivity activity = open();
        ((CheckBox) cell(activity, 2).findViewById(R.id.photo_check)).performClick();
        ((CheckBox) cell(activity, 0).findViewById(R.id.photo_check)).performClick();
        assertTrue(activity.selectionMode);
        PhotoFiles.idle();
        assertEquals("2 Photos", activity.getTitle().toString());
        activity.findViewById(R.id.myphotos_option_combine).performClick();
        // While unpaid, combining starts nothing. It shows the upgrade dialog and records
        // "myphotoscombine" as the upgrade source.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("myphotoscombine", AppState.upgradeSource);
        IapC.setPurchased(Skus.MULTIPLE);
        activity.findViewById(R.id.myphotos_option_combine).performClick();
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        // The paths follow the order in which the cells were checked, not the grid order.
        assertArrayEquals(new String[] {older.getAbsolutePath(), newer.getAbsolutePath()},
                print.getStringArrayExtra("file_paths"));
    }

    @Test
    public void sharesAndDeletesTheSelection() {
        MyPhotosActivity activity = open();
        ((CheckBox) cell(activity, 0).findViewById(R.id.photo_check)).performClick();
        ((CheckBox) cell(activity, 2).findViewById(R.id.photo_check)).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_myphotos_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent sends both selected photos as streams.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        shadowOf(activity).clickMenuItem(R.id.menu_myphotos_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes only the two selected photos. The sheet remains as the single grid
        // item, and selection mode ends.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotoFiles.idle();
        assertFalse(newer.exists());
        assertFalse(older.exists());
        assertTrue(sheet.exists());
        assertEquals(1, ((GridView) activity.findViewById(R.id.myphotos_grid)).getAdapter().getCount());
        assertFalse(activity.selectionMode);
    }
}
