package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Who wants to hear when the remote configuration changes. */
object RemoteConfig {
    @JvmField
    val listeners = CopyOnWriteArrayList<() -> Unit>()
}
