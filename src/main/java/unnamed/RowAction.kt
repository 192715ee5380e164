package unnamed

import android.content.Intent
import android.content.SharedPreferences
import app.selralia.speakingbuttons.FindButtonsActivity
import app.selralia.speakingbuttons.FullscreenActivity

/**
 * What a tapped row does: role 1 stores the "dismiss all tips" switch in [WidgetPrefs]; role 3
 * opens the board of a found button ([SearchHit]) in [FullscreenActivity].
 */
class RowAction(target: Any, role: Byte) : ResultCallback(target, role) {
    override fun invoke(value: Any?) {
        when (role.toInt()) {
            1 -> ((target as WidgetPrefs).prefs as SharedPreferences).edit()
                .putBoolean("tips_dismiss_all", value as Boolean).apply()
            3 -> {
                val activity = target as FindButtonsActivity
                val hit = value as SearchHit
                activity.startActivity(
                    Intent(activity, FullscreenActivity::class.java).putExtra("layout_id", hit.layoutId)
                )
            }
        }
    }
}
