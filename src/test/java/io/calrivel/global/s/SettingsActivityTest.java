/*
 * Tests the settings list end to end. Rows are read by position from its ListView and clicked to
 * open AlertDialogs, which are answered through helpers. Each helper idles the main looper, so
 * listeners and row refreshes run before the asserts. As used here, row 0 is the file type, 1 the
 * print DPI, 2 clear cache, 3 reset to defaults and 4 the analytics switch. setUp clears the
 * OUOIUFD store and saves 300 DPI, so each test starts from the same state.
 */
package io.calrivel.global.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SizeUtils;
import np.com.njs.autophotos.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The Robolectric application, whose preference files and folders the tests write and read
     * directly.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("OUOIUFD", Context.MODE_PRIVATE).edit().clear().commit();
        // 300 is the starting DPI; the DPI test expects it to be replaced by 600, and the reset
        // test expects it to come through a reset unchanged.
        SizeUtils.saveDpi(app, 300);
    }

    private static SettingsActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    /**
     * Builds and resumes the activity, then idles the looper so anything posted during creation
     * has run before rows are read.
     */
    private static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView row(SettingsActivity activity, int position) {
        return rowView(activity, position).findViewById(R.id.setting_name);
    }

    /**
     * A ListView creates child rows only after layout, so the list is measured and laid out in a
     * 480 by 1600 box first; position is then a visible child index, valid only while all rows fit
     * in that box.
     */
    private static android.view.View rowView(SettingsActivity activity, int position) {
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The same index is passed as both position and id; idling afterwards lets work posted by the
     * click run before the test goes on.
     */
    private static void choose(int item) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** From the main menu, file type and print DPI: each choice is stored, shown in its row, and still there on return. */
    @Test
    public void fileTypeAndDpiAreKeptAndShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        SettingsActivity activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals(activity.getString(R.string.common_file_type) + " JPEG (.jpg)", row(activity, 0).getText().toString());

        row(activity, 0).performClick();
        idle();
        // Item 1 of the file-type list is expected to be PNG, which is then read back through
        // getFileType and shown in row 0.
        choose(1);
        assertEquals("PNG (.png)", SettingsActivity.getFileType(activity));
        assertEquals(activity.getString(R.string.common_file_type) + " PNG (.png)", row(activity, 0).getText().toString());

        row(activity, 1).performClick();
        idle();
        // In the DPI list, index 2 stands for 600; unlike the file type, this choice takes effect
        // only after OK.
        choose(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(600, SizeUtils.loadDpi(activity));
        assertEquals(activity.getString(R.string.image_resolution) + ": 600 DPI", row(activity, 1).getText().toString());

        // A new activity reads the stored values again, so the rows here show that the choices
        // were saved and not just held in the first screen.
        SettingsActivity again = open();
        assertTrue(row(again, 0).getText().toString().endsWith("PNG (.png)"));
        assertTrue(row(again, 1).getText().toString().endsWith("600 DPI"));
    }

    /** Clear cache: after the confirmation and the storage permission, what the cache folder held is gone, "Done" shows and the main menu stays open again. */
    @Test
    public void clearCacheDeletesTheCacheFolder() throws Exception {
        // Granting write storage up front lets the clear-cache flow go past its permission step
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File cache = new File(app.getFilesDir(), "cache");
        // A file nested in a subfolder of filesDir/cache lets the test check that folders are
        // removed too, not only files.
        File file = new File(new File(cache, "sub"), "a.png");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        SettingsActivity activity = open();
        row(activity, 2).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // The clearing is not finished when OK returns, so this polls up to 500 times at 10 ms,
        // about five seconds, idling the looper each pass until the file is gone and the latest
        // dialog has closed.
        for (int i = 0; i < 500 && (file.exists() || ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
        assertFalse(file.getParentFile().exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The Done message is a Material snackbar, found by its text view id in the window's decor
        // view.
        TextView done = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.common_done), done.getText().toString());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    /** Reset to defaults: Cancel keeps everything; OK clears the app's stores and the rows show the defaults. */
    @Test
    public void resetToDefaultsClearsTheStoresOnlyOnOk() {
        SettingsActivity activity = open();
        row(activity, 0).performClick();
        idle();
        choose(1);
        // Fills the default preferences and five named stores so the reset can be seen clearing
        // each one; the same list of names is checked after OK.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_SOIDFUKEN", 18).commit();
        for (String file : new String[]{"purchased", "token_prefs", "agewall", "custom_size_tooltip_prefs", "apprate_prefs"})
            app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean("x", true).commit();
        StateLogger.setState(app, StateLogger.StateKeys.menuAboutButton);

        row(activity, 3).performClick();
        idle();
        // Cancel comes first, and the PNG choice made above must survive it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("PNG (.png)", SettingsActivity.getFileType(app));

        row(activity, 3).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("JPEG (.jpg)", SettingsActivity.getFileType(app));
        assertTrue(row(activity, 0).getText().toString().endsWith("JPEG (.jpg)"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        for (String file : new String[]{"purchased", "token_prefs", "agewall", "custom_size_tooltip_prefs", "apprate_prefs"})
            assertTrue(file, app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(StateLogger.isStateSet(app, StateLogger.StateKeys.menuAboutButton));
        // the print DPI is not among the reset stores
        assertEquals(300, SizeUtils.loadDpi(app));
    }

    /** The analytics switch: on by default; off stops the logger's events, Reset turns it back on. */
    @Test
    public void analyticsSwitchStopsEventsUntilReset() {
        SettingsActivity activity = open();
        android.widget.CompoundButton toggle = rowView(activity, 4).findViewById(R.id.toggle_switch);
        assertEquals(activity.getString(R.string.settings_analytics), toggle.getText().toString());
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // lastItemId is set to a marker; if it is still "none" after logging, the event was
        // dropped while the switch was off.
        App.lastItemId = "none";
        AnalyticsLogger.logSourceItem("test", "off");
        assertEquals("none", App.lastItemId);

        row(activity, 3).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((android.widget.CompoundButton) rowView(activity, 4).findViewById(R.id.toggle_switch)).isChecked());
        // After reset the switch is on again, so this event is expected to reach lastItemId.
        AnalyticsLogger.logSourceItem("test", "on");
        assertEquals("on", App.lastItemId);
    }

    /** A switch row with a false default reads as off until the user turns it on. */
    @Test
    public void aSwitchWithAFalseDefaultReadsAsOff() {
        // Building a switch item with a false default must leave getPrefBoolean reading false for
        // that key.
        new SettingsActivity.SettingsItem(app, "Sample", "sample_switch", false);
        assertFalse(SettingsActivity.getPrefBoolean(app, "sample_switch"));
    }
}
