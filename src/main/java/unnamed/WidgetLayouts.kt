package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context

/** A widget's applied layout. */
object WidgetLayouts {
    /**
     * Applies a board to a newly configured widget: records the rows and columns it shows, kept
     * within 1 to 8 and the board's own size.
     */
    @JvmStatic
    fun applyLayout(context: Context, @Suppress("UNUSED_PARAMETER") manager: AppWidgetManager, appWidgetId: Int, layout: LayoutModel, rows: Int, cols: Int) {
        WidgetPrefs.get(context).edit()
            .putInt(WidgetPrefs.key(appWidgetId, "applied_rows"), rows.coerceIn(1, layout.maxRows.coerceIn(1, 8)))
            .putInt(WidgetPrefs.key(appWidgetId, "applied_cols"), cols.coerceIn(1, layout.maxCols.coerceIn(1, 8)))
            .apply()
    }
}
