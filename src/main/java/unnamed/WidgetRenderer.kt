/*
 * update reads the widget's board id and loads that board on the calling thread. It then posts
 * either a configure prompt or the board grid. boardViews builds the grid row by row from nested
 * RemoteViews, taking the size, shape, font size and armed button from the widget's prefs.
 * drawButton fills each cell and attaches a broadcast carrying the widget id, board id and button
 * number. The options bundle is never read.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.selralia.speakingbuttons.R
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.db.ButtonData
import app.selralia.speakingbuttons.widget.BoardWidgetConfigureActivity
import app.selralia.speakingbuttons.widget.WidgetTapReceiver

/**
 * Draws a board widget: the configured board's top-left rows x columns of buttons, each a tap
 * broadcast to [WidgetTapReceiver], or a prompt to configure when the widget has no board.
 */
object WidgetRenderer {
    @JvmStatic
    fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int, @Suppress("UNUSED_PARAMETER") options: Bundle?) {
        // 0 marks an unconfigured widget, and then no lookup is made.
        val layoutId = WidgetPrefs(context).getLayoutId(appWidgetId)
        // A board id whose board no longer exists also yields null and so shows the prompt.
        val layout = if (layoutId > 0L) {
            (context.applicationContext as SpeakingButtonsApp).layoutRepository.findById(layoutId)
        } else null
        manager.updateAppWidget(
            appWidgetId,
            if (layout == null) promptViews(context, appWidgetId) else boardViews(context, appWidgetId, layout)
        )
    }

    private fun promptViews(context: Context, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_unconfigured)
        val intent = Intent(context, BoardWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Request code appWidgetId gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its widget id extra.
        views.setOnClickPendingIntent(
            R.id.widgetPrompt,
            PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
        return views
    }

    private fun boardViews(context: Context, appWidgetId: Int, layout: LayoutModel): RemoteViews {
        val prefs = WidgetPrefs.get(context)
        // The applied size wins, then the saved rows or cols, then the board's maximum, all
        // clamped to 1..8. For example, no applied value and a saved 10 gives 8.
        fun size(name: String, boardMax: Int) =
            prefs.getInt(WidgetPrefs.key(appWidgetId, "applied_$name"), prefs.getInt(WidgetPrefs.key(appWidgetId, name), boardMax))
                .coerceIn(1, 8)
        val rows = size("rows", layout.maxRows)
        val cols = size("cols", layout.maxCols)
        // Button positions are counted with the board's own column count, so the widget shows the
        // board's top-left corner. With maxCols 5 and 3 widget columns, row 1 column 2 is index
        // 1*5+2 = 7.
        val boardCols = maxOf(layout.maxCols, cols)
        // A missing or unknown shape uses the rounded cell.
        val cellLayout = when (prefs.getString(WidgetPrefs.key(appWidgetId, "shape"), "rounded")) {
            "round" -> R.layout.widget_cell_round
            "square" -> R.layout.widget_cell_square
            else -> R.layout.widget_cell_rounded
        }
        // 0 means no widget-wide size, so each button's own size applies.
        val fontSize = prefs.getInt(WidgetPrefs.key(appWidgetId, "font_size"), 0)
        val armedButton = prefs.getInt(WidgetPrefs.key(appWidgetId, "armed_button"), -1)
        val views = RemoteViews(context.packageName, R.layout.widget_board)
        // Clears the grid first so that rows from a previous update are not kept alongside the new
        // ones.
        views.removeAllViews(R.id.widgetGrid)
        for (r in 0 until rows) {
            val row = RemoteViews(context.packageName, R.layout.widget_row)
            for (c in 0 until cols) {
                val cell = RemoteViews(context.packageName, cellLayout)
                // The list is read as row-major; a position past its end leaves an invisible cell
                // that still holds its place in the grid.
                val button = layout.buttons.getOrNull(r * boardCols + c)
                if (button == null) {
                    cell.setViewVisibility(R.id.widgetCell, View.INVISIBLE)
                } else {
                    drawButton(context, cell, appWidgetId, layout.id, button, fontSize, button.number == armedButton)
                }
                row.addView(R.id.widgetRow, cell)
            }
            views.addView(R.id.widgetGrid, row)
        }
        return views
    }

    private fun drawButton(
        context: Context, cell: RemoteViews, appWidgetId: Int, layoutId: Long, button: ButtonData, fontSize: Int, armed: Boolean
    ) {
        cell.setTextViewText(R.id.widgetCellText, button.text ?: "")
        cell.setInt(R.id.widgetCellShape, "setColorFilter", button.color ?: Color.parseColor(ButtonData.DEFAULT_BUTTON_COLOR))
        // A positive widget font size overrides the button's size; when both are 0 or missing, the
        // layout's text size is kept.
        val size = if (fontSize > 0) fontSize else button.fontSize ?: 0
        if (size > 0) cell.setTextViewTextSize(R.id.widgetCellText, TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        // Only the button stored as armed_button gets the frame; the two-tap timeout is not
        // checked here.
        if (armed) cell.setInt(R.id.widgetCell, "setBackgroundResource", R.drawable.widget_armed_frame)
        val tap = Intent(context, WidgetTapReceiver::class.java)
            .setAction(WidgetUpdater.ACTION_WIDGET_TAP)
            .putExtra("extra_app_widget_id", appWidgetId)
            .putExtra("extra_layout_id", layoutId)
            .putExtra("extra_button_number", button.number)
        // Request code appWidgetId*1000 + number + 1 gives each cell its own PendingIntent, so
        // FLAG_UPDATE_CURRENT cannot overwrite another cell's extras. For example, widget 7 and
        // button 3 give 7004. Codes stay distinct across widgets while button numbers are below
        // 999.
        cell.setOnClickPendingIntent(
            R.id.widgetCell,
            PendingIntent.getBroadcast(
                context, appWidgetId * 1000 + button.number + 1, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }
}
