/*
 * Drives the button edit screen and the settings grid under Robolectric, with the database reset
 * before each test. Edits to a fixed button show up at once through the SpeakingButton getters.
 * Edits to a board button read from the database are saved in the background, so the test polls
 * the stored rows with waitFor. Voice input must be disabled when no active network is reported.
 * The last test moves a grid cell through the drag callback and expects the stored order to be
 * renumbered.
 */
package app.selralia.speakingbuttons

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import app.selralia.speakingbuttons.db.ButtonData
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ButtonEditTest {
    private val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp

    @Before
    fun setUp() = resetButtonDatabase()

    /**
     * Blocks the test thread until the repository coroutine has returned the first n stored
     * buttons.
     */
    private fun stored(n: Int) = runBlocking { app.repository.loadNButtons(n) }

    @Test
    fun editingAFixedButtonSavesItsSettings() {
        val button = SpeakingButton.GOOD
        val intent = Intent(app, ButtonSetActivity::class.java)
            .putExtra("button_data_key", ButtonData(button.ordinal, button.getColor(app), "Good", "en", 28))
            .putExtra("button_number_key", button.ordinal)
        val activity = Robolectric.buildActivity(ButtonSetActivity::class.java, intent).setup().get()

        activity.findViewById<TextInputLayout>(R.id.textInputLayout).editText!!.setText("Great")
        assertEquals("Great", button.getText(app))
        activity.onColorSelected(0, 0xFF112233.toInt())
        assertEquals(0xFF112233.toInt(), button.getColor(app))
        val spinner = activity.findViewById<Spinner>(R.id.spinerFontSize)
        spinner.setSelection(app.resources.getStringArray(R.array.font_size_array).indexOf("40"))
        // The spinner's selection callback is posted to the main looper, so the looper is idled
        // before the font size is read back.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(40f, button.getFontSize(app))

        activity.findViewById<Button>(R.id.buttonListen).performClick()
        assertEquals("Great", lastSpokenText())
        activity.findViewById<Button>(R.id.buttonTTS).performClick()
        // The TTS button opens the system text-to-speech settings by that action string.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // Reset first asks for confirmation. Only the dialog's positive button restores the
        // defaults, and the looper is then idled so the reset runs before the checks.
        activity.findViewById<Button>(R.id.buttonReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.DEF_TEXT_GOOD), button.getText(app))
        assertEquals(app.getColor(R.color.DEF_COLOR_GOOD), button.getColor(app))
        assertEquals(SpeakButtonSettings.DEF_ORDINAL_BTN_FONT_SIZE, button.getFontSize(app))
    }

    @Test
    fun voiceInputFollowsTheNetwork() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network info makes the screen treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val intent = Intent(app, ButtonSetActivity::class.java)
            .putExtra("button_data_key", ButtonData(1, 0, "Yes", null, 28))
            .putExtra("button_number_key", 1)
        val activity = Robolectric.buildActivity(ButtonSetActivity::class.java, intent).setup().get()
        assertFalse(activity.findViewById<AppCompatImageButton>(R.id.buttonVoiceInput).isEnabled)
    }

    @Test
    fun editingAManyBoardButtonSavesItToTheDatabase() {
        val button = stored(3).last()
        val intent = Intent(app, ButtonSetActivity::class.java).putExtra("button_data_key", button)
        val activity = Robolectric.buildActivity(ButtonSetActivity::class.java, intent).setup().get()

        activity.findViewById<TextInputLayout>(R.id.textInputLayout).editText!!.setText("Water")
        activity.onColorSelected(0, 0xFF00FF00.toInt())
        // The edit is written off the main thread. The test therefore polls the first three
        // buttons until the third has both the new text and the new colour, and fails after five
        // seconds.
        waitFor { stored(3).last().let { it.text == "Water" && it.color == 0xFF00FF00.toInt() } }
    }

    @Test
    fun draggingAManyBoardButtonRenumbersTheGrid() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Page 3 of the pager holds the button grid. The grid appears only once that page is laid
        // out, so the wait retries until it exists with more than two children.
        settings.findViewById<ViewPager2>(R.id.pager).setCurrentItem(3, false)
        lateinit var grid: RecyclerView
        waitFor {
            grid = settings.findViewById(R.id.buttonsRecyclerView) ?: return@waitFor false
            grid.childCount > 2
        }
        val callback = DragHelperCallback(grid.adapter as MyRecyclerViewAdapter)
        // Moving position 0 onto position 2 takes out button "1" and moves "2" and "3" up one
        // place, so the stored texts read 2, 3, 1. The fourth button still reads "4", so buttons
        // outside the moved range keep their places.
        callback.onMove(grid, grid.findViewHolderForAdapterPosition(0)!!, grid.findViewHolderForAdapterPosition(2)!!)

        waitFor { stored(3).map { it.text } == listOf("2", "3", "1") }
        assertTrue(stored(4).last().text == "4")
    }
}
