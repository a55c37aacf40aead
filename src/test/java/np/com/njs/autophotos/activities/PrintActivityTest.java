/*
 * Tests PrintActivity, which lays copies of photos out on a chosen paper size. Each test opens it
 * with a file_paths extra and answers its paper request by running the real SnipPaperSize chooser
 * and handing its result back. It then reads the laid-out sheet bitmap from the print_preview
 * ImageView. The tests check copy counts, pixel colours at known spots, saving the sheet as a JPEG
 * with the photo's DPI, placing several photos with the MULTIPLE purchase, a long-pressed photo
 * turned upright, and the paper turned on its side. setUp saves one 300 x 400 blue PNG at 300 DPI.
 */
package np.com.njs.autophotos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.PngDpi;
import io.calrivel.sizechooser.SnipPaperSize;

import java.io.File;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    File photo;

    @Before
    public void setUp() throws Exception {
        PhotoFiles.reset();
        photo = PhotoFiles.photo("ID_1.png", 300, 1_000_000L);
    }

    private PrintActivity open(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("file_paths", paths);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        PhotoFiles.idle();
        return print;
    }

    /** Picks the paper in the real chooser the sheet screen starts and hands its result back. */
    private void choosePaper(PrintActivity print, int row) {
        // PrintActivity asks for the paper size as soon as it opens, so its first
        // startActivityForResult must be the chooser.
        ShadowActivity.IntentForResult request = shadowOf(print).getNextStartedActivityForResult();
        assertEquals(SnipPaperSize.class.getName(), request.intent.getComponent().getClassName());
        SnipPaperSize chooser = Robolectric.buildActivity(SnipPaperSize.class, request.intent).setup().get();
        PhotoFiles.idle();
        RecyclerView list = chooser.findViewById(io.calrivel.global.R.id.printsize_list);
        list.measure(0, 0);
        // A RecyclerView has no view holders until it is measured and laid out. A 1000 x 3000
        // layout gives room for the requested row.
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(io.calrivel.global.R.id.printsize_root).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Hands the chooser's own result intent back, so the paper the chooser encoded reaches
        // PrintActivity unchanged.
        shadowOf(print).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        PhotoFiles.idle();
    }

    private Bitmap paper(PrintActivity print) {
        // Assumes the preview holds a BitmapDrawable. The cast fails otherwise.
        return ((BitmapDrawable) ((ImageView) print.findViewById(R.id.print_preview)).getDrawable()).getBitmap();
    }

    @Test
    public void fillsTheChosenPaperWithCopiesAndSavesTheSheet() throws Exception {
        PrintActivity print = open(photo.getAbsolutePath());
        choosePaper(print, 0);
        Bitmap paper = paper(print);
        assertEquals(1200, paper.getWidth());
        // Row 0 is 4 x 6 inch paper, which is also the "4x6in_" prefix of the saved name. At the
        // photo's 300 DPI, that is 4 * 300 = 1200 by 6 * 300 = 1800 pixels.
        assertEquals(1800, paper.getHeight());
        TextView copies = print.findViewById(R.id.print_num_copies_text);
        assertEquals(print.getString(R.string.print_x_by_y_copies, 16, 16), copies.getText().toString());
        // Point (1050, 1600) near the bottom-right corner is blue while copies fill the sheet.
        // After one copy less, as print_x_by_y_copies formatted with (15, 16), the same point is
        // white.
        assertEquals(Color.BLUE, paper.getPixel(1050, 1600));

        print.findViewById(R.id.print_button_copies_dec).performClick();
        assertEquals(print.getString(R.string.print_x_by_y_copies, 15, 16), copies.getText().toString());
        assertEquals(Color.WHITE, paper(print).getPixel(1050, 1600));

        print.saveButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String name = ((TextView) dialog.findViewById(R.id.rename_filename)).getText().toString();
        // The suggested name is the paper label followed by 17 digits, and it is saved with a
        // ".jpg" suffix.
        assertTrue(name, name.matches("4x6in_\\d{17}"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotoFiles.idle();
        PhotoFiles.idle();

        File sheet = new File(ImageUtils.getPrintsDir(), name + ".jpg");
        assertTrue(sheet.exists());
        // The JPEG sheet carries the photo's 300 DPI, which PngDpi.readDpi reads back.
        assertEquals(300, PngDpi.readDpi(print, Uri.fromFile(sheet)));
        assertEquals(1200, BitmapFactory.decodeFile(sheet.getAbsolutePath()).getWidth());
        // The activity returns the sheet's URI as its result, finishes and opens SaveSuccess,
        // whose location text names the ID-Photo-Prints folder under DCIM.
        assertEquals(Uri.fromFile(sheet), shadowOf(print).getResultIntent().getData());
        assertTrue(print.isFinishing());

        Intent successIntent = shadowOf(print).getNextStartedActivity();
        SaveSuccess success = Robolectric.buildActivity(SaveSuccess.class, successIntent).setup().get();
        assertEquals(sheet.getName(), ((TextView) success.findViewById(R.id.save_success_name)).getText().toString());
        String where = ((TextView) success.findViewById(R.id.save_success_location)).getText().toString();
        assertTrue(where, where.contains("ID-Photo-Prints") && where.contains("DCIM"));
    }

    @Test
    public void placesSeveralPhotosAndAddsPickedOnes() throws Exception {
        // The MULTIPLE purchase is set before opening so that both paths are taken.
        IapC.setPurchased(Skus.MULTIPLE);
        File red = PhotoFiles.save(ImageUtils.getIdPhotosDir(), "ID_2.png", 300, 400, Color.RED, 300, 2_000_000L);
        PrintActivity print = open(photo.getAbsolutePath(), red.getAbsolutePath());
        choosePaper(print, 0);
        LinearLayout holder = print.findViewById(R.id.selected_photos_holder);
        assertEquals(2, holder.getChildCount());
        holder.getChildAt(0).performClick();
        holder.getChildAt(1).performClick();
        Bitmap paper = paper(print);
        assertEquals(Color.BLUE, paper.getPixel(150, 200));
        // Each holder child is placed by one click. The 300-pixel-wide photos fill columns 0 to
        // 299 and 300 to 599, so x = 150 is blue, x = 450 is red and x = 750 is still empty white.
        assertEquals(Color.RED, paper.getPixel(450, 200));
        assertEquals(Color.WHITE, paper.getPixel(750, 200));

        print.addItemButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(print).getNextStartedActivityForResult();
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, pick.intent).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.pick_grid);
        grid.performItemClick(grid, 0, 0);
        // Grid item 0 of the picker is expected to be the red photo, the file with the later
        // modification time. The picker returns its path in the "thanks" extra.
        assertEquals(red.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("thanks"));
        shadowOf(print).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        PhotoFiles.idle();
        assertEquals(3, holder.getChildCount());
    }

    /** A long-pressed photo turned back upright to fit the paper bottom is drawn upright. */
    @Test
    public void aLongPressedPhotoTurnedBackToFitIsDrawnUpright() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        // A 1200 x 900 landscape image: red on rows 0 to 449 and blue below.
        new android.graphics.Canvas(bmp).drawRect(0, 0, 1200, 450, red);
        File wide = new File(ImageUtils.getIdPhotosDir(), "ID_3.png");
        ImageUtils.saveBitmap(RuntimeEnvironment.getApplication(), bmp, wide.getAbsolutePath(), 100, 0, 300);
        IapC.setPurchased(Skus.MULTIPLE);
        PrintActivity print = open(wide.getAbsolutePath(), photo.getAbsolutePath());
        choosePaper(print, 0);
        LinearLayout holder = print.findViewById(R.id.selected_photos_holder);
        holder.getChildAt(0).performClick();
        holder.getChildAt(0).performLongClick();
        // On 1200 x 1800 paper, the upright photo fills rows 900 to 1799, so its red top covers y
        // = 1100 and its blue bottom covers y = 1700.
        assertEquals(Color.RED, paper(print).getPixel(900, 1100));
        assertEquals(Color.BLUE, paper(print).getPixel(300, 1700));
    }

    @Test
    public void paperAndPhotosFollowTheDpiSetAndTheTurnedPaperKeepsTheCopiesChosen() {
        io.calrivel.sizechooser.SizeUtils.saveDpi(RuntimeEnvironment.getApplication(), 600);
        PrintActivity print = open(photo.getAbsolutePath());
        ShadowActivity.IntentForResult request = shadowOf(print).peekNextStartedActivityForResult();
        // At 600 DPI, the 300 x 400 photo saved at 300 DPI is asked for as 300 * 600 / 300 = 600
        // by 800 pixels. Peeking leaves the request for choosePaper.
        assertArrayEquals(new int[] {600, 800}, request.intent.getIntArrayExtra("photo_width_height"));
        choosePaper(print, 0);
        // The same 4-inch paper width doubles to 2400 pixels at 600 DPI.
        assertEquals(2400, paper(print).getWidth());
        TextView copies = print.findViewById(R.id.print_num_copies_text);
        assertEquals(print.getString(R.string.print_x_by_y_copies, 16, 16), copies.getText().toString());

        print.rotateButton.performClick();
        assertEquals(3600, paper(print).getWidth());
        assertEquals(2400, paper(print).getHeight());
        // Turning the paper swaps its sides to 3600 x 2400. The copies text changes to (16, 18)
        // instead of resetting.
        assertEquals(print.getString(R.string.print_x_by_y_copies, 16, 18), copies.getText().toString());

        // A cancelled paper request with null data leaves the activity open.
        shadowOf(print).receiveResult(new Intent(print, SnipPaperSize.class), Activity.RESULT_CANCELED, null);
        assertTrue(!print.isFinishing());
    }
}
