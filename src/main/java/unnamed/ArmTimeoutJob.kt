package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Waits out a widget's two-tap timeout, then drops the arm made at [armedAt] (if still set) and redraws. */
class ArmTimeoutJob(
    private val armedAt: Long,
    private val timeoutMs: Long,
    private val prefs: WidgetPrefs,
    private val appWidgetId: Int,
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(timeoutMs)
        if (prefs.getArmedAt(appWidgetId) == armedAt) {
            prefs.clearArm(appWidgetId)
            withContext(Dispatchers.Main) { WidgetUpdater.update(context, appWidgetId) }
        }
    }
}
