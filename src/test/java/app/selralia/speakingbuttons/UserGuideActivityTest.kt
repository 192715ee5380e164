/*
 * Exercises the user guide screen. Inline icons are image spans over placeholder text. Each link
 * view starts an ACTION_VIEW intent with its URL string. The print menu loads HTML into a WebView,
 * and Home finishes the activity. PrintManager is replaced by a shadow that records job names,
 * which shows that printing is requested only after the page has finished loading.
 */
package app.selralia.speakingbuttons

import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserGuideActivityTest.RecordingPrintManager::class])
class UserGuideActivityTest {
    /** Records the print jobs handed to Android's PrintManager. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            // Returning null is enough, since the test only checks that the screen asked to print
            // and under which name.
            jobs.add(name)
            return null
        }

        companion object {
            /**
             * The list lives in the companion object, so every shadow instance adds to the one
             * list the test reads.
             */
            val jobs = mutableListOf<String>()
        }
    }

    @Test
    fun showsIconsOpensLinksPrintsAndCloses() {
        val activity = Robolectric.buildActivity(UserGuideActivity::class.java).setup().get()

        val body = activity.findViewById<TextView>(R.id.guideBoardSizeBody).text as Spanned
        val spans = body.getSpans(0, body.length, ImageSpan::class.java)
        // Each span's covered text names its icon, so this checks both the order and the
        // placeholder text.
        assertEquals(listOf("[icon_narrow_right]", "[icon_expand_right]"),
            spans.map { body.substring(body.getSpanStart(it), body.getSpanEnd(it)) })

        for ((id, url) in listOf(
            R.id.textVideoLink to R.string.guide_video_url,
            R.id.guideBoardLibraryVideo to R.string.guide_video_url_chrome_library,
            R.id.buttonChromeStore to R.string.chrome_web_store_url,
            R.id.buttonBoardLibrary to R.string.talking_buttons_boards_url)) {
            activity.findViewById<TextView>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(activity.getString(url), started.dataString)
        }

        shadowOf(activity).clickMenuItem(R.id.action_print_guide)
        val webView = activity.printView!!
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<h2>Find buttons</h2>"))
        assertTrue(html.contains("<img class=\"inline-icon\""))
        // No job yet: printing waits for the WebView's page-finished callback, which the test
        // fires by hand next.
        assertEquals(listOf<String>(), RecordingPrintManager.jobs)
        // The page has loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertEquals(listOf("User guide — Speaking Buttons"), RecordingPrintManager.jobs)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
