package io.calrivel.global.a;

import np.com.njs.autophotos.activities.ImportActivity;
import np.com.njs.autophotos.activities.MainActivity;

/**
 * The app's launcher: the splash screen, which opens the main menu and hands shared images and
 * recovered photos to the import screen.
 */
public class LauncherActivity extends SplashActivity {

    @Override
    protected Class targetClass() {
        return ImportActivity.class;
    }

    @Override
    protected Class mainClass() {
        return MainActivity.class;
    }

    /**
     * The face detector probe relaunches the app through this screen.
     */
    @Override
    protected Class relaunchClass() {
        return LauncherActivity.class;
    }
}
