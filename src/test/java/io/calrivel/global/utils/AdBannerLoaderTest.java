/*
 * Checks AdBannerLoader when no ad can load. load() is followed by idling the main looper, after
 * which getAdView() is still null. attachAdTo then returns false for a real container, again after
 * a second idle, and for a null container.
 */
package io.calrivel.global.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBannerLoaderTest {

    @Test
    public void noAdLoadsSoNothingIsAttachedAndALaterLoadMayRetry() {
        AdBannerLoader loader = new AdBannerLoader(RuntimeEnvironment.getApplication());
        loader.load();
        // Runs whatever the load posted to the main looper, so the outcome is settled before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loader.getAdView());
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // attachAdTo starts a new load (the first one failed and cleared its flag); it fails too.
        assertFalse(loader.attachAdTo(container));
        shadowOf(Looper.getMainLooper()).idle();
        // A second attempt after idling still attaches nothing, so a failed load never leaves a
        // view behind.
        assertFalse(loader.attachAdTo(container));
        assertFalse(loader.attachAdTo(null));
        assertNull(loader.getAdView());
    }
}
