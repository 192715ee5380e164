package unnamed

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** A system bar's style for edge-to-edge: light and dark scrim, night mode, dark-mode test. */
class BarStyle(
    @JvmField val lightScrim: Int,
    @JvmField val darkScrim: Int,
    @JvmField val nightMode: Int,
    @JvmField val detectDarkMode: BarStyleCallback
)

/** Tells whether the resources are in dark mode (role 19: the night bit of the configuration). */
class BarStyleCallback(@Suppress("UNUSED_PARAMETER") role: Byte) : (Resources) -> Boolean {
    override fun invoke(resources: Resources): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** Pads a view by the system bars' insets plus [padding] pixels on each side. */
object ViewPadding {
    @JvmStatic
    fun applyPadding(view: View, padding: Int) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left + padding, bars.top + padding, bars.right + padding, bars.bottom + padding)
            insets
        }
        view.setPadding(padding, padding, padding, padding)
    }
}
