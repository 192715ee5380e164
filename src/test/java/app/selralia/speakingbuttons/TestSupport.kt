package app.selralia.speakingbuttons

import android.os.Looper
import app.selralia.speakingbuttons.db.ButtonDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Drops the database singleton, which would otherwise outlive one test's files. */
fun resetButtonDatabase() {
    ButtonDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until [condition] holds; work on Dispatchers.IO runs on real threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun lastSpokenText(): String? =
    ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }
