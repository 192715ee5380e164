/*
 * Runs as a coroutine body in one of two modes, picked by the constructor used. Both modes first
 * load the board by id on the IO dispatcher. A non-null message view selects confirm mode, which
 * shows the button's text or finishes the activity. A null view selects widget set-up, which
 * finishes the broadcast's pending result in a finally block, so the result ends even when the
 * board is missing or a step throws.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.widget.TextView
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.widget.SpeakConfirmActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Two set-ups of a widget's parts, by constructor: the confirm screen's message (the button's
 * text, or the screen closes when the button is gone), or a newly pinned widget configured with
 * its prefill board at the configure screen's defaults, after which the broadcast is finished.
 */
class WidgetSetupCoroutine private constructor(
    private val context: Context,
    private val message: TextView?,
    private val appWidgetId: Int,
    private val layoutId: Long,
    private val buttonNumber: Int,
    private val result: BroadcastReceiver.PendingResult?
) : suspend (CoroutineScope) -> Unit {

    /**
     * Confirm mode: the activity becomes the context, so invoke can cast it back to finish it.
     * appWidgetId is -1 and result is null, since this mode uses neither.
     */
    constructor(
        message: TextView, activity: SpeakConfirmActivity, @Suppress("UNUSED_PARAMETER") app: SpeakingButtonsApp,
        layoutId: Long, buttonNumber: Int, @Suppress("UNUSED_PARAMETER") continuation: Any?
    ) : this(activity, message, -1, layoutId, buttonNumber, null)

    /**
     * Set-up mode: the message view is null, which is what sends invoke down the set-up path, and
     * buttonNumber is -1 and unused.
     */
    constructor(
        context: Context, appWidgetId: Int, layoutId: Long, result: BroadcastReceiver.PendingResult?,
        @Suppress("UNUSED_PARAMETER") continuation: Any?
    ) : this(context, null, appWidgetId, layoutId, -1, result)

    override suspend fun invoke(scope: CoroutineScope) {
        val app = context.applicationContext as SpeakingButtonsApp
        val layout = withContext(Dispatchers.IO) { app.layoutRepository.findById(layoutId) }
        if (message != null) {
            val button = layout?.buttons?.firstOrNull { it.number == buttonNumber }
            if (button == null) (context as SpeakConfirmActivity).finish() else message.text = button.text
            return
        }
        try {
            if (layout == null) return
            // Stored grid sizes are clamped to 1..8. For example, maxRows 0 becomes 1 row and
            // maxCols 12 becomes 8 columns, and the same clamped values go to both the prefs and
            // the layout.
            val rows = layout.maxRows.coerceIn(1, 8)
            val cols = layout.maxCols.coerceIn(1, 8)
            WidgetPrefs(context).saveWidgetSettings(appWidgetId, layout.id, rows, cols, "rounded", "two_tap", 2000L, 14, true)
            withContext(Dispatchers.Main) {
                val manager = AppWidgetManager.getInstance(context)
                WidgetLayouts.applyLayout(context, manager, appWidgetId, layout, rows, cols)
                WidgetRenderer.update(context, manager, appWidgetId, manager.getAppWidgetOptions(appWidgetId))
            }
        } finally {
            result?.finish()
        }
    }
}
