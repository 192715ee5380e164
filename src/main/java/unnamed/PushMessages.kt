package unnamed

import android.os.Bundle
import com.google.firebase.messaging.NotificationParams

/** A received push message: its data bundle and the notification payload read from it. */
class IncomingMessage(@JvmField val bundle: Bundle) {
    @JvmField
    var notification: NotificationContent? = null
}

/**
 * FCM's notification keys in a message bundle (`gcm.n.*` and the older `gcm.notification.*`):
 * FCM's own NotificationParams, so `isNotification(bundle)` is its check of `gcm.n.e`.
 */
class MessagePayloads(bundle: Bundle) : NotificationParams(bundle)

/** The title and body of a notification payload. */
class NotificationContent(payloads: MessagePayloads) {
    @JvmField
    val title: String? = payloads.getString("gcm.n.title")

    @JvmField
    val body: String? = payloads.getString("gcm.n.body")
}
