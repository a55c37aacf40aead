/*
 * Feeds data messages to a created MessagingService and reads what the shadow notification manager
 * holds. The message helper builds a message from alternating keys and values, so it needs an even
 * count; an odd count reads past the end of the array. Each post in these tests uses id 1001 on
 * the channel "default", whatever channel value the message carries, so a new post replaces the
 * last one.
 */
package io.calrivel.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import np.com.njs.autophotos.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private MessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage message(String... pairs) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) b.addData(pairs[i], pairs[i + 1]);
        return b.build();
    }

    /** A message with channel, title and text posts that notification; tapping it opens the main menu. */
    @Test
    public void messagePostsNotificationThatOpensMainMenu() {
        // The channel is checked before any message arrives, so it has to exist as soon as create
        // has run onCreate.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("default").getImportance());
        service.onMessageReceived(message("channel", "news", "title", "New sizes", "text", "Visa sizes added"));

        Notification n = notifications.getNotification(1001);
        assertEquals("New sizes", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Visa sizes added", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", n.getChannelId());
        // With auto cancel set, tapping the notification removes it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A plain message leaves the pro_rate extra off the tap intent.
        assertFalse(tap.hasExtra("asidfi9sd9f"));
    }

    /** Message parsing: pro_rate wins and asks the main menu for the rating; blank or missing fields post nothing. */
    @Test
    public void messageParsing() {
        // These four messages lack the channel, have a blank title, lack the text, and have an
        // empty channel; none of them posts anything.
        service.onMessageReceived(message("title", "t", "text", "x"));
        service.onMessageReceived(message("channel", "news", "title", " ", "text", "x"));
        service.onMessageReceived(message("channel", "news", "title", "t"));
        service.onMessageReceived(message("channel", "", "title", "t", "text", "x"));
        assertNull(notifications.getNotification(1001));

        // With pro_rate present, the notification is posted with an empty title even though the
        // message carries "t", and the tap intent carries the extra set to true.
        service.onMessageReceived(message("pro_rate", "1", "channel", "news", "title", "t", "text", "x"));
        Notification n = notifications.getNotification(1001);
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("asidfi9sd9f", false));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // the next message replaces it
        service.onMessageReceived(message("channel", "news", "title", "Second", "text", "x"));
        // The new post uses the same id 1001, so the manager still holds one notification, now
        // showing the new title.
        assertEquals(1, notifications.size());
        assertEquals("Second", notifications.getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
