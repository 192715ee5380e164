/*
 * Turns incoming push messages into system notifications that open the layout list. The platform
 * callback wraps the message's intent extras in an IncomingMessage and passes it to the overload.
 * The overload builds the notification content if absent and requires a title, with a missing body
 * becoming empty. It skips everything when notifications are disabled. Otherwise it either queues
 * the notification to a lazily created static side-channel manager, guarded by
 * NotificationHelper.sideChannelLock, or posts it directly. Token refreshes are only logged.
 */
package app.selralia.speakingbuttons;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import unnamed.IncomingMessage;
import unnamed.MessagePayloads;
import unnamed.NotificationBuilder;
import unnamed.NotificationContent;
import unnamed.NotificationHelper;
import unnamed.NotificationTask;
import unnamed.SideChannelManager;

/**
 * Receives FCM messages and posts the title and body of their notification
 * payload as a system notification that opens the layout list. Token refreshes
 * are only logged.
 */
public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        onMessageReceived(new IncomingMessage(remoteMessage.toIntent().getExtras()));
    }

    public void onMessageReceived(IncomingMessage message) {
        // Lazily builds the notification payload from the message bundle.
        Bundle data = message.bundle;
        // Content is built only when none is set yet and the bundle is recognised as a
        // notification payload.
        if (message.notification == null && MessagePayloads.isNotification(data)) {
            message.notification = new NotificationContent(new MessagePayloads(data));
        }
        NotificationContent content = message.notification;
        // Without content or a title nothing is posted.
        if (content == null) return;
        String title = content.title;
        String body = content.body;
        if (title == null) return;
        if (body == null) body = "";
        NotificationHelper helper = new NotificationHelper(this);
        // Checked before building, so no notification work is done when the user has notifications
        // turned off.
        if (!helper.manager.areNotificationsEnabled()) return;
        Intent intent = new Intent(this, LayoutListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LayoutListActivity, clearing any activities
        // above it instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place. FLAG_IMMUTABLE is required for apps targeting Android
        // 12 and later.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this,
                getString(R.string.default_notification_channel_id));
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(body);
        // Auto-cancel removes the notification when the user taps it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = contentPi;
        builder.priority = NotificationCompat.PRIORITY_DEFAULT;
        Notification notification = builder.build();
        // Casting the millisecond clock keeps only its low 32 bits. Two messages in the same
        // millisecond get the same id, and the later one replaces the earlier.
        int id = (int) System.currentTimeMillis();
        Bundle extras = notification.extras;
        // Notifications flagged for the side channel go to the side-channel service instead.
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            NotificationTask task = new NotificationTask(getPackageName(), id, notification);
            // The lock makes the lazy creation produce a single shared manager even if messages
            // arrive on several threads.
            synchronized (NotificationHelper.sideChannelLock) {
                SideChannelManager sideChannel = NotificationHelper.sideChannelManager;
                if (sideChannel == null) {
                    sideChannel = new SideChannelManager(getApplicationContext());
                    NotificationHelper.sideChannelManager = sideChannel;
                }
                // Message code 0 carries the task to the manager's handler, which processes it on
                // that handler's thread.
                sideChannel.handler.obtainMessage(0, task).sendToTarget();
            }
            helper.manager.cancel(null, id);
            return;
        }
        helper.manager.notify(null, id, notification);
    }

    @Override
    public void onNewToken(String token) {
        // The token is not stored or sent anywhere here.
        Log.d("PushMessagingService", "FCM token refreshed");
    }
}
