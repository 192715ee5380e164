package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import app.selralia.speakingbuttons.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's themes, each with its label and AppCompat night mode. */
enum class AppTheme(@StringRes val labelRes: Int, val nightMode: Int) {
    LIGHT(R.string.theme_light, AppCompatDelegate.MODE_NIGHT_NO),
    DARK(R.string.theme_dark, AppCompatDelegate.MODE_NIGHT_YES)
}

/** The chosen theme: stored in the WidgetPrefs file (`app_theme`) and applied through AppCompat. */
object ThemeManager {
    private const val KEY = "app_theme"
    private var prefs: SharedPreferences? = null
    private val theme = MutableStateFlow(AppTheme.LIGHT)
    val currentTheme: StateFlow<AppTheme> get() = theme

    /** Applies the stored theme (light when none is stored); called when the app starts. */
    @JvmStatic
    fun init(context: Context) {
        val stored = WidgetPrefs.get(context)
        prefs = stored
        apply(AppTheme.entries.firstOrNull { it.name == stored.getString(KEY, null) } ?: AppTheme.LIGHT)
    }

    @JvmStatic
    fun setTheme(theme: AppTheme) {
        prefs?.edit { putString(KEY, theme.name) }
        apply(theme)
    }

    private fun apply(value: AppTheme) {
        theme.value = value
        AppCompatDelegate.setDefaultNightMode(value.nightMode)
    }
}
