package io.calrivel.sizechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import np.com.njs.autophotos.activities.ImportActivity;
import np.com.njs.autophotos.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SnipPhotoSizeTest {

    @Test
    public void mainMenuImportChoosesASizeThenImports() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Robolectric.setupContentProvider(AssetImagesProvider.class, "io.calrivel.global.AssetImagesProvider");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(io.calrivel.global.R.id.menu_btn_import).performClick();
        ShadowActivity.IntentForResult sizes = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SnipPhotoSize.class.getName(), sizes.intent.getComponent().getClassName());
        assertEquals(1238, sizes.requestCode);

        SnipPhotoSize chooser = Robolectric.buildActivity(SnipPhotoSize.class, sizes.intent).setup().get();
        ExpandableListView list = chooser.findViewById(io.calrivel.global.R.id.lvExp);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2));
        list.performItemClick(null, flat, 0);
        androidx.appcompat.app.AlertDialog dpi = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dpi.getListView().performItemClick(null, 1, 1);
        dpi.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Germany passport", SizeSelection.photoName);
        assertEquals(620, SizeSelection.photoWidth);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        shadowOf(main).receiveResult(sizes.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
    }
}
