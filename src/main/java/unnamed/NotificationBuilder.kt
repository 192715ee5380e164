/*
 * Collects a notification's settings in public fields that callers set directly, then turns them
 * into a Notification through NotificationCompat.Builder in one build call. The platform
 * Notification in notification holds the small icon and the auto-cancel, ongoing and alert-once
 * flags. setFlag edits those flags and build reads them back through hasFlag. Actions are added in
 * list order, and limitCharSequenceLength separately caps a text at 5120 characters.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/** A notification action: icon, label and what it starts. */
class NotificationAction(
    @JvmField val icon: Int,
    @JvmField val intent: PendingIntent?,
    @JvmField val title: CharSequence?
)

/**
 * NotificationCompat.Builder with its settings as fields: [notification] carries the small icon
 * and the flags; [build] hands everything to NotificationCompat.
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    /**
     * Only its icon and flags reach build; other fields set on this object are not passed on.
     */
    @JvmField val notification = Notification()
    @JvmField var contentTitle: CharSequence? = null
    @JvmField var contentText: CharSequence? = null
    @JvmField var contentIntent: PendingIntent? = null
    @JvmField var priority = NotificationCompat.PRIORITY_DEFAULT
    @JvmField var silent = false
    @JvmField var category: String? = null
    @JvmField var localOnly = false
    @JvmField val actions = ArrayList<NotificationAction>()

    /**
     * Sets or clears only the bits of flag and leaves the other flags as they are, so setting two
     * flags in turn keeps both.
     */
    fun setFlag(flag: Int, value: Boolean) {
        notification.flags = if (value) notification.flags or flag else notification.flags and flag.inv()
    }

    /**
     * True when any bit of flag is set, which for a single-bit flag means that flag is on.
     */
    private fun hasFlag(flag: Int) = notification.flags and flag != 0

    fun build(): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setSilent(silent)
            .setCategory(category)
            .setLocalOnly(localOnly)
            .setAutoCancel(hasFlag(Notification.FLAG_AUTO_CANCEL))
            .setOngoing(hasFlag(Notification.FLAG_ONGOING_EVENT))
            .setOnlyAlertOnce(hasFlag(Notification.FLAG_ONLY_ALERT_ONCE))
        // Actions are added after the settings, in the order of the list; a null title or intent
        // is passed on unchanged.
        actions.forEach { builder.addAction(it.icon, it.title, it.intent) }
        return builder.build()
    }

    companion object {
        /**
         * 5 * 1024 = 5120, so a 6000-character text keeps its first 5120 characters, while a
         * shorter text or null comes back unchanged.
         */
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        /** Cuts a text to the length a notification keeps. */
        @JvmStatic
        fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_CHARSEQUENCE_LENGTH) text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else text
    }
}
