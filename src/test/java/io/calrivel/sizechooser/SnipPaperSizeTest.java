/*
 * Drives the paper chooser from the print screen. PrintActivity is opened with one 600 x 600 photo
 * at 300 DPI, and the SnipPaperSize request it starts is captured. That request is then replayed
 * as its own activity. Picking a listed paper or entering a custom one fills the static
 * SizeSelection paper fields and returns RESULT_OK. Delivering that result back to PrintActivity
 * relabels its button and rebuilds the print sheet at the paper's pixel size.
 */
package io.calrivel.sizechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.calrivel.global.R;

import java.io.File;

import np.com.njs.autophotos.activities.PrintActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnipPaperSizeTest {

    private PrintActivity print;
    private ShadowActivity.IntentForResult papers;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SizeSelection fields are static and survive between tests, so they are cleared before
        // each one.
        SizeSelection.widthPx = 0;
        SizeSelection.heightPx = 0;
        SizeSelection.paperName = null;
        // Every pixel figure asserted below assumes 300 DPI.
        SizeUtils.saveDpi(RuntimeEnvironment.getApplication(), 300);
        // A 2 x 2 in ID photo at 300 DPI: light background and a face-like oval.
        Bitmap photo = io.calrivel.global.FlowPictures.face(600, 600, 180, 120, 420, 480);
        File file = File.createTempFile("idphoto", ".png");
        io.calrivel.global.FlowPictures.write(photo, file);
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("file_paths", new String[]{file.getAbsolutePath()});
        print = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        // Lets PrintActivity finish its posted startup work, which starts the paper chooser for
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        papers = shadowOf(print).getNextStartedActivityForResult();
    }

    private SnipPaperSize open() {
        // Confirms that the captured request really targets SnipPaperSize before it is replayed.
        assertEquals(SnipPaperSize.class.getName(), papers.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SnipPaperSize.class, papers.intent).setup().get();
    }

    @Test
    public void printSheetTakesTheChosenPaper() throws Exception {
        // The chooser receives the photo's pixel size so it can count how many copies fit on each
        // paper.
        assertArrayEquals(new int[]{600, 600}, papers.intent.getIntArrayExtra("photo_width_height"));
        SnipPaperSize chooser = open();
        RecyclerView list = chooser.findViewById(R.id.printsize_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("4 x 6 in", ((TextView) row.itemView.findViewById(R.id.printsize_title)).getText().toString());
        // 600 x 600 on 1200 x 1800 px fits 2 across and 3 down, which gives 6 copies either way
        // the paper is turned.
        assertEquals("6 photos fit on one sheet",
                ((TextView) row.itemView.findViewById(R.id.printsize_detail)).getText().toString());
        row.itemView.findViewById(R.id.printsize_root).performClick();
        // 4 in × 300 DPI = 1200 px and 6 in × 300 DPI = 1800 px.
        assertEquals(1200, SizeSelection.widthPx);
        assertEquals(1800, SizeSelection.heightPx);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Replays the chooser's result into PrintActivity as if the chooser had finished.
        shadowOf(print).receiveResult(papers.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The print button shows a shorter label, 4x6 in, than the list title.
        assertEquals("4x6 in", ((Button) print.findViewById(R.id.print_choose_paper)).getText().toString());
        // printBitmap is private, so reflection reads the sheet that PrintActivity built.
        java.lang.reflect.Field sheet = PrintActivity.class.getDeclaredField("printBitmap");
        sheet.setAccessible(true);
        Bitmap printed = (Bitmap) sheet.get(print);
        assertEquals(1200, printed.getWidth());
        assertEquals(1800, printed.getHeight());
    }

    @Test
    public void customPaperAndCancel() {
        SnipPaperSize chooser = open();
        chooser.findViewById(R.id.printsize_btn_custom).performClick();
        SizeChooserDialog dialog = (SizeChooserDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.input_unit)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        EditText width = dialog.findViewById(R.id.input_custom_width);
        ((EditText) dialog.findViewById(R.id.input_custom_height)).setText("15");
        width.setText("0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 0.1 is rejected: the dialog stays open and no size is stored.
        assertTrue(dialog.isShowing());
        width.setText("10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10 x 15 cm, no DPI step for paper: 118.11 px per cm at 300 DPI.
        assertEquals(1181, SizeSelection.widthPx);
        assertEquals(1772, SizeSelection.heightPx);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        SnipPaperSize again = open();
        // Backing out of a second chooser returns RESULT_CANCELED.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
