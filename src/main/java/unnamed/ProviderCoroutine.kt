package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import app.selralia.speakingbuttons.SpeakingButtonsApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Redraws a configured widget whose options changed: the board is read, the applied rows and
 * columns are kept within its size, and the widget is drawn with the new options.
 */
class ProviderCoroutine(
    private val app: SpeakingButtonsApp,
    private val layoutId: Long,
    private val context: Context,
    private val manager: AppWidgetManager,
    private val appWidgetId: Int,
    private val prefs: WidgetPrefs,
    private val options: Bundle?,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val layout = app.layoutRepository.findById(layoutId)
        if (layout != null) {
            val rows = prefs.prefs.getInt(WidgetPrefs.key(appWidgetId, "rows"), layout.maxRows)
            val cols = prefs.prefs.getInt(WidgetPrefs.key(appWidgetId, "cols"), layout.maxCols)
            WidgetLayouts.applyLayout(context, manager, appWidgetId, layout, rows, cols)
        }
        withContext(Dispatchers.Main) { WidgetRenderer.update(context, manager, appWidgetId, options) }
    }
}
