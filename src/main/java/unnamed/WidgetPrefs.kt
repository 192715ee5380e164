package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences file `speaking_buttons_widgets`: the app keys of the boards list (first launch,
 * selected board, rating, tips) and the widget keys `w<id>.<name>`.
 */
class WidgetPrefs @JvmOverloads constructor(context: Context, @Suppress("UNUSED_PARAMETER") role: Byte = 0) {
    @JvmField
    val prefs: SharedPreferences = get(context)

    /** The board a widget shows; 0 when the widget is not configured. */
    fun getLayoutId(appWidgetId: Int): Long = prefs.getLong(key(appWidgetId, "layout_id"), 0L)

    /** When the widget's armed button was armed; 0 when none is. */
    fun getArmedAt(appWidgetId: Int): Long = prefs.getLong(key(appWidgetId, "armed_at"), 0L)

    /** True while [armedButton] is the widget's armed button and its two-tap timeout has not run out. */
    fun isArmStillValid(appWidgetId: Int, armedButton: Int, armedAt: Long): Boolean {
        val timeoutMs = prefs.getLong(key(appWidgetId, "two_tap_timeout_ms"), 2000L).coerceIn(500L, 10000L)
        return prefs.getInt(key(appWidgetId, "armed_button"), -1) == armedButton &&
            armedAt > 0L && System.currentTimeMillis() - armedAt < timeoutMs
    }

    fun clearArm(appWidgetId: Int) {
        prefs.edit().remove(key(appWidgetId, "armed_button")).remove(key(appWidgetId, "armed_at")).apply()
    }

    fun saveWidgetSettings(
        appWidgetId: Int, layoutId: Long, rows: Int, cols: Int, shape: String, confirmStyle: String,
        twoTapTimeoutMs: Long, fontSize: Int, colorBehindSymbols: Boolean
    ) {
        prefs.edit()
            .putLong(key(appWidgetId, "layout_id"), layoutId)
            .putInt(key(appWidgetId, "rows"), rows)
            .putInt(key(appWidgetId, "cols"), cols)
            .putString(key(appWidgetId, "shape"), shape)
            .putString(key(appWidgetId, "confirm_style"), confirmStyle)
            .putLong(key(appWidgetId, "two_tap_timeout_ms"), twoTapTimeoutMs)
            .putInt(key(appWidgetId, "font_size"), fontSize)
            .putBoolean(key(appWidgetId, "color_behind_symbols"), colorBehindSymbols)
            .apply()
    }

    companion object {
        const val FILE_NAME = "speaking_buttons_widgets"

        @JvmStatic
        fun get(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun key(appWidgetId: Int, name: String): String = "w$appWidgetId.$name"
    }
}
