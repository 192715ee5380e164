/*
 * Speaks button text through Android's TextToSpeech engine. The constructor starts the engine
 * asynchronously; on success its callback applies the default locale and speaks a single space,
 * otherwise a toast asks the user to check text-to-speech. say changes the language only when the
 * locale differs from the last one recorded, then speaks; release stops and shuts the engine down.
 */
package app.selralia.speakingbuttons

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import java.util.Locale
import java.util.UUID

/* Use android's TextToSpeech engine to output sound */
class TextSpeaker(val context: Context) {
    private var currentLocale: Locale = Locale.getDefault()
    private val textToSpeech: TextToSpeech

    init {
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                setTextToSpeechLanguage()
                say(" ", Locale.getDefault()) // Test speech engine with silence
            } else {
                showErrorMsg(context.getString(R.string.msg_check_tts))
            }
        }
    }

    // Takes a locale and a message and says the message using that locale
    // Only sets locale if it's not set already
    fun say(msg: String, locale: Locale) {
        // Two presses in French call setLanguage once; a later English press calls it again.
        if (locale != currentLocale) {
            setTextToSpeechLanguage(locale)
        }
        speakOut(msg)
    }

    private fun speakOut(speech: String) {
        // Each utterance gets a unique id
        val utteranceId = UUID.randomUUID().toString()
        // QUEUE_FLUSH drops any utterance still playing or queued, so a new press interrupts the
        // previous one.
        textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    private fun setTextToSpeechLanguage(locale: Locale = Locale.getDefault()) {
        try {
            // Recorded before setLanguage runs, so later say calls compare against it even if the
            // engine rejected it.
            currentLocale = locale
            val result = textToSpeech.setLanguage(currentLocale)
            when (result) {
                TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                    showErrorMsg(context.getString(R.string.msg_check_tts))
                }
            }
        } catch (e: NullPointerException) {
            showErrorMsg(context.getString(R.string.msg_check_tts))
        }
    }

    fun stopSpeaking() = textToSpeech.stop()

    fun isSpeaking() = textToSpeech.isSpeaking

    fun release() {
        if (textToSpeech.isSpeaking) {
            textToSpeech.stop()
        }
        textToSpeech.shutdown()
    }

    private fun showErrorMsg(msg: String) {
        // Posted to the main looper so the toast is shown from the main thread whatever thread
        // reports the error.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                    context,
                    msg,
                    Toast.LENGTH_LONG
            ).show()
        }
    }
}
