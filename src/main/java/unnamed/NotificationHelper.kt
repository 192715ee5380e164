package unnamed

import android.app.Notification
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import app.selralia.speakingbuttons.R

/** NotificationManagerCompat for a context; creates the app's default notification channel. */
class NotificationHelper(context: Context) {
    @JvmField
    val manager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    init {
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                context.getString(R.string.default_notification_channel_id),
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            ).setName(context.getString(R.string.default_notification_channel_name)).build()
        )
    }

    companion object {
        /** Guards the creation of the one shared [sideChannelManager]. */
        @JvmField
        val sideChannelLock = Any()

        @JvmField
        var sideChannelManager: SideChannelManager? = null
    }
}

/** A notification to post through the side channel. */
class NotificationTask(
    @JvmField val packageName: String,
    @JvmField val id: Int,
    @JvmField val notification: Notification
)

/** Takes [NotificationTask]s on its [handler] and hands them to NotificationManagerCompat's side channel. */
class SideChannelManager(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    @JvmField
    val handler = Handler(Looper.getMainLooper()) { message ->
        val task = message.obj as NotificationTask
        manager.notify(null, task.id, task.notification)
        true
    }
}
