/*
 * Covers the photo-size chooser, SnipPhotoSize, from start to finish. The main menu's import
 * button starts it for result, and the chosen size fills the static SizeSelection fields. A DPI
 * dialog follows unless the size is given in pixels. The choice is stored first in the recent list
 * of UserSizeStorage, and the crop screen later shows it. Other tests cover search, custom sizes
 * checked against their unit, and the unit conversions in PhotoSize, PaperSize and SizeUtils. They
 * also check that reading the stored sizes closes the file. The helpers below replay clicks on the
 * expandable list and the DPI dialog.
 */
package io.calrivel.sizechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import io.calrivel.global.R;
import io.calrivel.global.RemoteConfigValues;

import np.com.njs.autophotos.activities.ImportActivity;
import np.com.njs.autophotos.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnipPhotoSizeTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The chooser loads pictures through Picasso and AssetImagesProvider, so both providers
        // must be registered under Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Robolectric.setupContentProvider(AssetImagesProvider.class, "io.calrivel.global.AssetImagesProvider");
        // The SizeSelection fields are static and would otherwise carry a choice over from an
        // earlier test.
        SizeSelection.photoName = null;
        SizeSelection.photoWidth = 0;
        // The base DPI is 300, and the stored pixel sizes are defined at 300 DPI.
        SizeUtils.saveDpi(RuntimeEnvironment.getApplication(), 300);
    }

    private static SnipPhotoSize chooser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnipPhotoSize.class)
                .putExtra("photo_sizes", RemoteConfigValues.getPhotoSizes());
        return Robolectric.buildActivity(SnipPhotoSize.class, intent).setup().get();
    }

    private static void clickSize(SnipPhotoSize chooser, int group, int child) {
        ExpandableListView list = chooser.findViewById(R.id.lvExp);
        list.expandGroup(group);
        // performItemClick takes a flat list position, so the packed group and child position is
        // converted after the group is expanded.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, child);
        // Idling lets the click's follow-up run, such as showing the DPI dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseDpi(int item) {
        AlertDialog dpi = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the list item, then confirms with the positive button; the pick alone does not
        // apply.
        dpi.getListView().performItemClick(null, item, item);
        dpi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainMenuImportChoosesASizeThenImports() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.menu_btn_import).performClick();
        ShadowActivity.IntentForResult sizes = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SnipPhotoSize.class.getName(), sizes.intent.getComponent().getClassName());
        // 1238 is the request code the menu uses for the size chooser; the same value appears
        // again in AdsAndRewardTest.
        assertEquals(1238, sizes.requestCode);

        SnipPhotoSize chooser = Robolectric.buildActivity(SnipPhotoSize.class, sizes.intent).setup().get();
        clickSize(chooser, 2, 2);
        // Item 1 of the DPI dialog is 450 DPI, which loadDpi confirms below.
        chooseDpi(1);
        // Germany 35 x 45 mm, stored as 413 x 531 px at 300 DPI, at 450 DPI.
        assertEquals("Germany passport", SizeSelection.photoName);
        // 413 px at 300 DPI × 1.5 = 619.5, which gives 620. 531 × 1.5 = 796.5, which gives 797.
        assertEquals(620, SizeSelection.photoWidth);
        assertEquals(797, SizeSelection.photoHeight);
        // ratio comes from the size entry and is not width / height: 35 / 45 would be 0.78.
        assertEquals(0.75f, SizeSelection.ratio, 1e-6);
        // Choosing a DPI also saves it as the new default.
        assertEquals(450, SizeUtils.loadDpi(chooser));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chosen size becomes entry 0 of the stored recent list.
        assertEquals("Germany passport", UserSizeStorage.load(chooser).optJSONObject(0).optString("name"));

        shadowOf(main).receiveResult(sizes.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the size is returned, the main screen goes on to import.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());

        // The crop step starts with the chosen size, not with a default one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The crop screen reads the straightened photo file, so the app files are created and a
        // plain grey photo is written there first.
        io.calrivel.global.App.getInstance().ensureFiles();
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.LTGRAY);
        io.calrivel.global.utils.BitmapCache.save(photo, io.calrivel.global.App.AppFiles.straightenedFile.getAbsolutePath());
        io.calrivel.global.a.IdCropActivity crop = Robolectric.buildActivity(io.calrivel.global.a.IdCropActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The crop screen keeps the chosen size rather than resetting SizeSelection to a default.
        assertEquals(620, SizeSelection.photoWidth);
        assertEquals("Germany passport",
                ((android.widget.Button) crop.findViewById(R.id.crop_button_standard)).getText().toString());
    }

    @Test
    public void recentFirstSearchPixelSizesAndClearing() {
        SnipPhotoSize chooser = chooser();
        // Group 3, child 0 is a size given in pixels, so no DPI dialog opens and the size applies
        // at once.
        clickSize(chooser, 3, 0);
        // Sizes in pixels skip the DPI dialog.
        assertEquals("Profile photo", SizeSelection.photoName);
        assertEquals(600, SizeSelection.photoWidth);
        chooser = chooser();
        clickSize(chooser, 1, 0);
        // Item 0 of the DPI dialog completes the pixel-free choice from group 1.
        chooseDpi(0);

        ExpandableListView list = chooser().findViewById(R.id.lvExp);
        SizeListAdapter adapter = (SizeListAdapter) list.getExpandableListAdapter();
        // Group 0 holds the recent sizes with the most recent first: the passport chosen last
        // comes before the profile photo.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Passport 35 x 45 mm", adapter.childAt(0, 0).name);
        assertEquals("Profile photo", adapter.childAt(0, 1).name);

        SnipPhotoSize searching = chooser();
        EditText search = searching.findViewById(R.id.sp_search);
        // Surrounding spaces and letter case are ignored, so this finds the United entries.
        search.setText("  UNITED ");
        adapter = (SizeListAdapter) ((ExpandableListView) searching.findViewById(R.id.lvExp)).getExpandableListAdapter();
        // The search leaves only matches: one group holding two sizes.
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertTrue((adapter.childAt(0, 0).name + adapter.childAt(0, 1).name).contains("United Kingdom passport"));
        searching.onBackPressed();
        assertEquals("", search.getText().toString());
        // Back clears a non-empty search first instead of closing the chooser.
        assertFalse(searching.isFinishing());

        UserSizeStorage.clear(searching);
        assertEquals(0, UserSizeStorage.load(searching).length());
    }

    @Test
    public void customSizeIsCheckedAgainstItsUnit() {
        SnipPhotoSize chooser = chooser();
        chooser.findViewById(R.id.btn_custom_photosize).performClick();
        SizeChooserDialog dialog = (SizeChooserDialog) ShadowDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.input_custom_width);
        EditText height = dialog.findViewById(R.id.input_custom_height);
        ((Spinner) dialog.findViewById(R.id.input_unit)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        width.setText("2000");
        height.setText("45");
        // The error shows as soon as the text changes, before OK is pressed.
        assertEquals("5 - 1000 mm", width.getError().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // Pressing OK with an out-of-range width keeps the dialog open, empties the field and puts
        // the range in its hint.
        assertEquals("", width.getText().toString());
        assertEquals("5 - 1000", width.getHint().toString());

        width.setText("35");
        // A value in range clears the error.
        assertEquals(null, width.getError());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Item 2 of the DPI dialog is 600 DPI.
        chooseDpi(2);
        // 35 x 45 mm at 600 DPI: 35 * 11.811 = 413 px at 300 DPI, twice that at 600.
        assertEquals(826, SizeSelection.photoWidth);
        // 45 × 11.811 = 531.5, stored as 531 px at 300 DPI, which doubles to 1062 at 600.
        assertEquals(1062, SizeSelection.photoHeight);
        assertEquals("35.0 mm", SizeSelection.widthLabel);
        // widthLabel records the typed value with its unit, and a custom entry gets the country
        // value custom.
        assertEquals("custom", SizeSelection.country);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void unitsFitAndNames() throws Exception {
        // Pixels per unit at 300 DPI, in the same order as the units: px, mm, cm, in.
        String[] ratios = {"1", "11.811", "118.11", "300"};
        String[] units = {"px", "mm", "cm", "in"};
        // 2 × 2 in with unit index 3. The third argument, 62, becomes the ratio 0.62.
        PhotoSize inches = PhotoSize.create(2, 2, 62, "2x2", ratios, units, 3);
        // 2 in × 300 = 600 px, and at 600 DPI it doubles to 1200.
        assertEquals(600, inches.widthFor(300));
        assertEquals(1200, inches.widthFor(600));
        assertEquals(0.62f, inches.ratio, 1e-6);
        PhotoSize pixels = PhotoSize.create(640, 480, 60, "web", ratios, units, 0);
        // A size in pixels, unit 0, keeps 640 px at any DPI.
        assertEquals(640, pixels.widthFor(600));
        PhotoSize back = PhotoSize.fromJson(pixels.toJson());
        // A round trip through JSON keeps the unit, so the height stays 480 at 450 DPI.
        assertEquals(480, back.heightFor(450));
        PaperSize cm = PaperSize.create(10, 15, "10x15", ratios, 2);
        // 10 × 118.11 = 1181.1, which gives 1181.
        assertEquals(1181, cm.scaledWidth(300));
        // 3544 is twice 1772, the 300 DPI height, rather than 15 × 118.11 × 2 = 3543.3.
        assertEquals(3544, cm.scaledHeight(600));

        assertArrayEquals(new int[]{3, 4}, SizeUtils.minMaxCounts(2, 3, 5, 7));
        assertArrayEquals(new int[]{6, 6}, SizeUtils.minMaxCounts(600, 600, 1200, 1800));
        // 2000 px is wider than both the 1200 side and the 1800 side, so no orientation fits.
        assertArrayEquals(new int[]{0, 0}, SizeUtils.minMaxCounts(2000, 600, 1200, 1800));
        // Each of the characters :, / and ? becomes an underscore.
        assertEquals("a_b_c_d", SizeUtils.Sanitizer.sanitize("a:b/c?d"));
        // With a null context loadDpi falls back to 300.
        assertEquals(300, SizeUtils.loadDpi(null));
    }

    /** The generated name of a custom size follows the dimensions as they are typed. */
    @Test
    public void customSizeNameFollowsTheDimensions() {
        chooser().findViewById(R.id.btn_custom_photosize).performClick();
        SizeChooserDialog dialog = (SizeChooserDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.input_unit)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText height = dialog.findViewById(R.id.input_custom_height);
        ((EditText) dialog.findViewById(R.id.input_custom_width)).setText("35");
        height.setText("45");
        // The label is rebuilt on each edit, so it follows the last height typed, 40, not 45.
        height.setText("40");
        assertTrue(((EditText) dialog.findViewById(R.id.input_custom_label)).getText().toString().endsWith("_35x40_mm"));
    }

    /** Reading the stored sizes leaves the file closed. */
    @Test
    public void loadingTheStoredSizesClosesTheFile() {
        UserSizeStorage.clear(RuntimeEnvironment.getApplication());
        UserSizeStorage.load(RuntimeEnvironment.getApplication());
        int open = 0;
        // /proc/self/fd lists this process's open descriptors. Each is a link to the file it has
        // open.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            try {
                if (java.nio.file.Files.readSymbolicLink(fd.toPath()).endsWith("user_defined_sizes.json")) open++;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        assertEquals(0, open);
    }
}
