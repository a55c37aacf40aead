/*
 * Checks that starting App already records the SESSION_START state and puts the state log in the
 * files directory's view_binder folder. It also checks that ensureFiles marks the files ready and
 * sets the AppFiles paths inside the work folder.
 */
package io.calrivel.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.calrivel.global.utils.FileUtils;
import io.calrivel.global.utils.StateLogger;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsSessionLogAndSetsWorkFiles() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(StateLogger.isStateSet(app, "SESSION_START"));
        assertEquals(new File(app.getFilesDir(), "view_binder"), StateLogger.logFile.getParentFile());

        app.ensureFiles();
        assertTrue(app.filesReady);
        File work = FileUtils.getWorkFolder(app);
        assertEquals(new File(work, "photomaker-source.dat"), App.AppFiles.sourceFile);
        assertEquals(new File(work, "photomaker-cropped.png"), App.AppFiles.croppedFile);
        assertNotNull(App.AppFiles.idFile);
        // The ID file name has a run of digits between ID_ and .png, so only its pattern is
        // checked, not an exact name.
        assertTrue(App.AppFiles.idFile.getName().matches("ID_\\d+\\.png"));
    }
}
