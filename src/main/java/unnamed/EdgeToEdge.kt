package unnamed

import android.app.Activity
import androidx.core.view.WindowCompat

/** Edge-to-edge drawing of a window. */
object EdgeToEdge {
    /** Lets the activity draw behind the system bars (activity 1.3.1 has no enableEdgeToEdge). */
    @JvmStatic
    fun enable(
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") statusBarStyle: BarStyle,
        @Suppress("UNUSED_PARAMETER") navigationBarStyle: BarStyle
    ) = WindowCompat.setDecorFitsSystemWindows(activity.window, false)
}
