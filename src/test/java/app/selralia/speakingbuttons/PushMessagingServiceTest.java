/*
 * Feeds hand-built messages to the push messaging service and checks what it posts, through the
 * notification manager's Robolectric shadow. A notification message with a title is posted once.
 * It goes on a channel the service has created, and tapping it opens the boards list. A message
 * without a title, a data-only message, and any message sent while notifications are disabled post
 * nothing, so the count stays at one.
 */
package app.selralia.speakingbuttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private FirebaseMessagingService service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PushMessagingService.class).create().get();
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // The arguments alternate key and value, and each pair becomes a string extra of the
        // bundle that RemoteMessage wraps.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void postsNotificationMessagesWithATitleThatOpenTheBoardsList() {
        receive("gcm.n.e", "1", "gcm.n.title", "New boards", "gcm.n.body", "Try the food board");
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New boards", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try the food board", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LayoutListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The channel must exist on the manager, since from Android 8 a notification posted to a
        // missing channel is not shown.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        receive("gcm.n.e", "1", "gcm.n.body", "No title");
        receive("board", "Food", "gcm.n.title", "Data only");
        notifications.setNotificationsEnabled(false);
        receive("gcm.n.e", "1", "gcm.n.title", "Muted", "gcm.n.body", "Off");
        // Still one: the second message has no title, the third is data only, and the fourth
        // arrives while notifications are disabled.
        assertEquals(1, notifications.size());
    }
}
