/*
 * Stores per-button text, color and font size, plus grid sizes, in the app's default
 * SharedPreferences. Per-button keys are built from the enum name, such as DEF_TEXT_YES or
 * DEF_COLOR_YES. Each text and color getter falls back to a resource with that same name, so a
 * stored value overrides the built-in one and a reset restores it by removing the key. Writes use
 * apply, which updates the in-memory preferences at once and saves to disk in the background.
 */
package app.selralia.speakingbuttons

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Locale

/*
    The settings module
    Static methods for use by the multitude of buttons.
 */
@Suppress("unused")
object SpeakButtonSettings {
    const val DEF_ORDINAL_BTN_FONT_SIZE = 28F
    const val DEF_MULTI_BTN_FONT_SIZE = 16F
    private const val NUMBER_OF_ROWS_KEY = "number_of_rows_key"
    private const val NUMBER_OF_COLS_KEY = "number_of_cols_key"

    @JvmStatic
    fun getButtonText(context: Context, button: SpeakingButton): String? {
        // The fallback string is looked up by name at run time, so every SpeakingButton needs a
        // string resource named DEF_TEXT_ plus its name. That default is resolved even when a
        // stored text exists.
        val defTxtKey = "DEF_TEXT_$button"
        val id = context.resources.getIdentifier(defTxtKey, "string", context.packageName)
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(defTxtKey, context.resources.getString(id))
    }

    @JvmStatic
    fun setButtonText(context: Context, button: SpeakingButton, text: String) {
        val defTxtKey = "DEF_TEXT_$button"
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(defTxtKey, text).apply()
    }

    @JvmStatic
    fun resetButtonText(context: Context, button: SpeakingButton) {
        val defTxtKey = "DEF_TEXT_$button"
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().remove(defTxtKey).apply()
    }

    @JvmStatic
    fun getButtonColor(context: Context, button: SpeakingButton): Int {
        val defTxtKey = "DEF_COLOR_$button"
        // Uses the same by-name lookup as the text, against a color resource named DEF_COLOR_ plus
        // the button name.
        val id = context.resources.getIdentifier(defTxtKey, "color", context.packageName)
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(defTxtKey, context.resources.getColor(id, null))
    }

    @JvmStatic
    fun setButtonColor(context: Context, button: SpeakingButton, color: Int) {
        val defTxtKey = "DEF_COLOR_$button"
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putInt(defTxtKey, color).apply()
    }

    @JvmStatic
    fun resetButtonColor(context: Context, button: SpeakingButton) {
        val defTxtKey = "DEF_COLOR_$button"
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().remove(defTxtKey).apply()
    }

    @JvmStatic
    fun getNumberOfButtons(context: Context): Int {
        // Defaults to 4 buttons; SettingsActivity reads and writes this key as 2, 4, 6 or 8.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(SpeakingButton.NUMBER_OF_BUTTONS, 4)
    }

    @JvmStatic
    fun setNumberOfButtons(context: Context, number: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(SpeakingButton.NUMBER_OF_BUTTONS, number).apply()
    }

    @JvmStatic
    fun getNumberOfColumns(context: Context): Int {
        // With nothing stored, the grid defaults to 4 columns and 8 rows.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(NUMBER_OF_COLS_KEY, 4)
    }

    @JvmStatic
    fun setNumberOfColumns(context: Context, number: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(NUMBER_OF_COLS_KEY, number).apply()
    }

    @JvmStatic
    fun getNumberOfRows(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(NUMBER_OF_ROWS_KEY, 8)
    }

    @JvmStatic
    fun setNumberOfRows(context: Context, number: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(NUMBER_OF_ROWS_KEY, number).apply()
    }

    @JvmStatic
    fun getTextLocale(context: Context, button: SpeakingButton): Locale {
        val defTxtKey = "DEF_TEXT_$button"
        // The presence of the key decides the locale, not its value. A stored text equal to the
        // built-in one still counts as user-set until resetButtonText removes it.
        val isText = PreferenceManager.getDefaultSharedPreferences(context).contains(defTxtKey)

        // a user-set text is spoken in the default locale, the built-in text in its own locale
        return if (isText) Locale.getDefault() else Locale(context.getString(R.string.text2speech_locale))
    }

    // button text size, defaulting to the ordinal button font size
    @JvmStatic
    fun getFontSize(context: Context, button: SpeakingButton): Float {
        val fontSizeKey = "DEF_FONT_SIZE_$button"
        return PreferenceManager
            .getDefaultSharedPreferences(context)
            .getFloat(fontSizeKey, DEF_ORDINAL_BTN_FONT_SIZE)
    }

    @JvmStatic
    fun setFontSize(context: Context, button: SpeakingButton, size: Float) {
        val fontSizeKey = "DEF_FONT_SIZE_$button"
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putFloat(fontSizeKey, size)
            .apply()
    }

    @JvmStatic
    fun resetFontSize(context: Context, button: SpeakingButton) {
        // Unlike the text and color resets, this writes the default size instead of removing the
        // key. getFontSize returns 28 either way.
        val fontSizeKey = "DEF_FONT_SIZE_$button"
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putFloat(fontSizeKey, DEF_ORDINAL_BTN_FONT_SIZE)
            .apply()
    }
}
