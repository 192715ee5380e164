/*
 * Lists the fixed speaking buttons and gives each one shortcuts to its stored text, color, locale
 * and font size. Each shortcut delegates to SpeakButtonSettings with the constant itself as the
 * key.
 */
package app.selralia.speakingbuttons

import android.content.Context
import java.util.Locale

enum class SpeakingButton {
    UNKNOWN,
    YES,
    NO,
    GOOD,
    BAD,
    MORE,
    LESS;

    companion object {
        const val NUMBER_OF_BUTTONS = "number_of_buttons"

        /**
         * Maps 1..6 to YES..LESS in declaration order, so here getButton(n).ordinal equals n; any
         * other number, including 0, gives UNKNOWN.
         */
        fun getButton(num: Int): SpeakingButton {
            return when(num) {
                1 -> YES
                2 -> NO
                3 -> GOOD
                4 -> BAD
                5 -> MORE
                6 -> LESS
                else -> UNKNOWN
            }
        }
    }

    fun getText(context: Context): String? {
        return SpeakButtonSettings.getButtonText(context, this)
    }

    fun getTextLocale(context: Context): Locale {
        return SpeakButtonSettings.getTextLocale(context, this)
    }

    fun getColor(context: Context): Int {
        return SpeakButtonSettings.getButtonColor(context, this)
    }

    fun tapButton(context: Context, textSpeaker: TextSpeaker) {
        // A null text makes the tap do nothing; otherwise the text is spoken in the locale chosen
        // by getTextLocale.
        SpeakButtonSettings.getButtonText(context, this)?.let {
            textSpeaker.say(it, getTextLocale(context))
        }
    }

    fun getFontSize(context: Context): Float {
        return SpeakButtonSettings.getFontSize(context, this)
    }

}
