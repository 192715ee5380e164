/*
 * Tests the image board import screen. Opening it fills the locale spinner and loads the saved
 * boards. Picking a photo through the system picker shows a preview. A typed name warns when it
 * matches a saved board after trimming. Import disables the form, stores the board and closes the
 * screen. Failures show a mapped message and a toast and leave the form usable. Leaving the screen
 * cancels a running import before anything is stored. Loading and import finish off the main
 * thread, so the checks poll while idling the main looper.
 */
package app.selralia.speakingbuttons.imageimport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.selralia.speakingbuttons.R
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.db.ButtonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.ImportException
import unnamed.LayoutModel
import java.awt.image.BufferedImage
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageBoardImportActivityTest {
    /**
     * A getter rather than a field, so each use reads the application that Robolectric set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
    private val repo get() = app.layoutRepository

    /**
     * One board with one button in the given language. The locale test uses these languages to
     * seed the spinner.
     */
    private fun board(name: String, language: String) =
        LayoutModel(0, name, null, true, 1, 1, listOf(ButtonData(1, null, "Hi", language, null)))

    private fun open() = Robolectric.buildActivity(ImageBoardImportActivity::class.java).setup()

    /**
     * Polls for up to five seconds. Each round sleeps and then idles the main looper, so results
     * posted from background work are delivered.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
    }

    private fun imageFile(bytes: ByteArray? = null): Uri {
        val file = File(app.cacheDir, "board.png")
        // Without bytes, a real 60x30 PNG is written, which decodes for the preview. With bytes,
        // the file holds exactly what is given, such as text that is not an image.
        if (bytes != null) file.writeBytes(bytes) else ImageIO.write(BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    /** Clicks "Choose a photo" and answers the system picker with [uri]. */
    private fun pick(a: ImageBoardImportActivity, uri: Uri) {
        a.findViewById<View>(R.id.buttonChooseImage).performClick()
        // The screen must ask for any image type through ACTION_GET_CONTENT. The test then feeds
        // back a result as if the picker had returned the file.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(getMainLooper()).idle()
    }

    private fun ImageBoardImportActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    @Config(qualifiers = "nl-rNL")
    fun openingFillsLocalesAndLoadsBoards() {
        repo.add(board("Food", "fr-CA"))
        repo.add(board("Drinks", "de-DE"))
        val a = open().get()
        // The languages of saved boards come first, in the order the boards were added, ahead of
        // the other tags. The spinner preselects the tag of the test's nl-NL locale.
        val tags = listOf("fr-CA", "de-DE", "en-US", "en-GB", "ru-RU", "es-ES", "fr-FR", "it-IT", "pt-BR", "uk-UA", "nl-NL")
        assertEquals(tags, a.localeTags)
        val spinner = a.findViewById<Spinner>(R.id.spinnerLocale)
        // Items are shown as locale names in their own language, so fr-CA appears as Français
        // (Canada).
        assertEquals("Français (Canada)", spinner.adapter.getItem(0))
        assertEquals(tags.size, spinner.adapter.count)
        assertEquals(tags.indexOf("nl-NL"), spinner.selectedItemPosition)
        waitFor { a.existingBoards.size == 2 }
    }

    @Test
    fun choosingAnImageShowsItAndChangesHints() {
        val a = open().get()
        assertTrue(a.visible(R.id.imagePickHint))
        val uri = imageFile()
        pick(a, uri)
        assertEquals(uri, a.imageUri)
        assertTrue(a.visible(R.id.imagePreview))
        assertNotNull(a.findViewById<ImageView>(R.id.imagePreview).drawable)
        assertFalse(a.visible(R.id.imagePreviewPlaceholder))
        assertFalse(a.visible(R.id.imagePickHint))
        assertTrue(a.visible(R.id.imageConfirmHint))
    }

    @Test
    fun typedNameWarnsOnTrimmedCollision() {
        repo.add(board("Food", "en-US"))
        val a = open().get()
        waitFor { a.existingBoards.size == 1 }
        val name = a.findViewById<EditText>(R.id.editBoardName)
        // Surrounding spaces are trimmed before comparing, so "  Food " collides with Food while
        // "Foods" does not.
        name.setText("  Food ")
        assertTrue(a.visible(R.id.textNameCollision))
        name.setText("Foods")
        assertFalse(a.visible(R.id.textNameCollision))
    }

    @Test
    fun importIsBusyThenStoresTheBoardAndCloses() {
        val a = open().get()
        pick(a, imageFile())
        a.findViewById<EditText>(R.id.editBoardName).setText(" Kitchen ")
        a.findViewById<View>(R.id.buttonImport).performClick()
        assertTrue(a.visible(R.id.progressPanel))
        // All five inputs stay disabled while the progress panel shows.
        for (id in listOf(R.id.buttonChooseImage, R.id.buttonImport, R.id.editBoardName, R.id.spinnerLocale, R.id.checkboxShareSample)) {
            assertFalse(a.findViewById<View>(id).isEnabled)
        }
        waitFor { a.isFinishing }
        val stored = repo.getAll().single()
        // The name is stored trimmed: " Kitchen " becomes Kitchen.
        assertEquals("Kitchen", stored.name)
        // Buttons store the language alone, the form that ButtonData.getLocale() reads.
        assertEquals("en", stored.buttons[0].language)
    }

    @Test
    fun importFailuresShowTheMappedMessage() {
        val a = open().get()
        val error = a.findViewById<TextView>(R.id.textError)
        // Import with no image fails at once: the message shows, no progress panel appears and no
        // job is started.
        a.findViewById<View>(R.id.buttonImport).performClick()
        assertEquals(a.getString(R.string.image_no_image), error.text.toString())
        assertFalse(a.visible(R.id.progressPanel))
        assertTrue(a.importJob == null)

        // These bytes end in the not-board message, shown both in the error view and as a toast.
        // Import is enabled again and nothing is stored.
        pick(a, imageFile("not a picture".toByteArray()))
        a.findViewById<View>(R.id.buttonImport).performClick()
        val notBoard = a.getString(R.string.image_not_aac_board)
        waitFor { error.text.toString() == notBoard }
        assertTrue(error.visibility == View.VISIBLE)
        assertEquals(notBoard, ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<View>(R.id.buttonImport).isEnabled)
        assertTrue(repo.getAll().isEmpty())

        fun message(code: String, detail: String?) = a.toErrorMessage(ImportException(code, detail))
        // Examples of the mapping. The not-board marker is found in any case, even with trailing
        // detail, under failed-precondition or internal. Resource-exhausted gives the rate-limit
        // text and permission-denied the unavailable text. Blank detail gives the generic failure.
        // Any other detail under failed-precondition is shown as it stands.
        assertEquals(notBoard, message("failed-precondition", "Not_AAC_Board: blurry"))
        assertEquals(notBoard, message("internal", "not_aac_board"))
        assertEquals(a.getString(R.string.image_rate_limited), message("resource-exhausted", "quota"))
        assertEquals(a.getString(R.string.image_unavailable), message("permission-denied", null))
        assertEquals(a.getString(R.string.image_failed), message("internal", " "))
        assertEquals("Board too small", message("failed-precondition", "Board too small"))
    }

    @Test
    fun leavingCancelsTheImportAndUpCloses() {
        val controller = open()
        val a = controller.get()
        // An image whose reading waits until the screen has been left.
        val gate = CountDownLatch(1)
        // A content URI whose stream blocks on the latch, so the import is still reading when the
        // screen is destroyed.
        a.imageUri = Uri.parse("content://example.com/board.png")
        shadowOf(app.contentResolver).registerInputStream(a.imageUri, object : InputStream() {
            override fun read(): Int = gate.await().let { -1 }
        })
        a.findViewById<View>(R.id.buttonImport).performClick()
        val job = a.importJob
        // Destroying the activity must cancel the import job. The latch is released only
        // afterwards, so the job cannot have finished first.
        controller.pause().stop().destroy()
        assertTrue(job.isCancelled)
        gate.countDown()
        // Once released, the read returns end of stream. The sleep and idle let any late work run,
        // and the checks show it neither stored a board nor showed an error.
        Thread.sleep(200)
        shadowOf(getMainLooper()).idle()
        assertTrue(repo.getAll().isEmpty())
        assertFalse(a.visible(R.id.textError))

        val b = open().get()
        // The toolbar's Up arrow is its first ImageButton child, and tapping it finishes the
        // screen.
        val toolbar = b.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(b.isFinishing)
    }
}
