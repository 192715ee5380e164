package unnamed

import android.content.Context

/**
 * Stores a board switch of the app settings in the preferences file `speaking_buttons_board_ui`:
 * role 0 "top-level boards only", role 1 "always show board bar".
 */
class BoardToggleAction(context: Context, role: Byte) : ResultCallback(context, role) {
    override fun invoke(value: Any?) {
        val key = when (role.toInt()) {
            0 -> "show_only_top_level_boards"
            1 -> "always_show_board_bar"
            else -> return
        }
        (target as Context).applicationContext
            .getSharedPreferences("speaking_buttons_board_ui", Context.MODE_PRIVATE)
            .edit().putBoolean(key, value as Boolean).apply()
    }
}
