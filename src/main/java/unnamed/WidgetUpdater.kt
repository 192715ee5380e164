/*
 * Redraws a widget from the manager's current options and starts speech for a tapped button. speak
 * clears any two-tap arm and its timeout job, then hands the button to the speech service as a
 * foreground-service start. It redraws only when an arm had been set.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.selralia.speakingbuttons.widget.WidgetSpeechService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Redraws board widgets and starts their speech. */
object WidgetUpdater {
    const val ACTION_WIDGET_TAP = "app.selralia.speakingbuttons.widget.ACTION_WIDGET_TAP"

    /** The pending two-tap timeout job of each widget id. */
    @JvmField
    val armTimeoutJobs = ConcurrentHashMap<Int, Job>()

    @JvmStatic
    fun update(context: Context, appWidgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        WidgetRenderer.update(context, manager, appWidgetId, manager.getAppWidgetOptions(appWidgetId))
    }

    /**
     * Drops the widget's arm (and its timeout job), redrawing it if one was set, and speaks the
     * button through [WidgetSpeechService].
     */
    @JvmStatic
    fun speak(context: Context, appWidgetId: Int, layoutId: Long, buttonNumber: Int, scope: CoroutineScope): Job {
        val appContext = context.applicationContext
        return scope.launch {
            // The pending timeout is cancelled first, so it cannot fire on a widget whose arm is
            // being cleared here.
            armTimeoutJobs.remove(appWidgetId)?.cancel(null)
            val prefs = WidgetPrefs(appContext)
            // Any armed time above 0 counts as armed. It is read before clearArm, so the redraw
            // decision survives the clear.
            val wasArmed = prefs.getArmedAt(appWidgetId) > 0L
            prefs.clearArm(appWidgetId)
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, WidgetSpeechService::class.java)
                    .putExtra("extra_app_widget_id", appWidgetId)
                    .putExtra("extra_layout_id", layoutId)
                    .putExtra("extra_button_number", buttonNumber)
            )
            if (wasArmed) withContext(Dispatchers.Main) { update(appContext, appWidgetId) }
        }
    }
}
