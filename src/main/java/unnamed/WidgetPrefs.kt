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

    @JvmField
    val preferences: SharedPreferences = prefs

    companion object {
        const val FILE_NAME = "speaking_buttons_widgets"

        @JvmStatic
        fun get(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun key(appWidgetId: Int, name: String): String = "w$appWidgetId.$name"
    }
}
