/*
 * Drives the fixed-button board, its options menu, the action-bar auto-hide, the database-backed
 * grid and the settings pager under Robolectric. Every test starts from a reset button database.
 * Spoken text is read back with lastSpokenText after a click, and grid checks poll with waitFor
 * until the RecyclerView has laid out its cells.
 */
package app.selralia.speakingbuttons

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BoardScreenTest {
    private val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp

    @Before
    fun setUp() = resetButtonDatabase()

    @Test
    fun fixedButtonsShowTheirSettingsAndSpeak() {
        SpeakButtonSettings.setNumberOfButtons(app, 2)
        SpeakButtonSettings.setButtonText(app, SpeakingButton.NO, "Nope")
        SpeakButtonSettings.setFontSize(app, SpeakingButton.NO, 40f)
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        val yes = activity.findViewById<CardView>(R.id.yes_button)
        val no = activity.findViewById<CardView>(R.id.no_button)
        // With two buttons only the yes and no cards exist, so the good card's id finds nothing.
        assertEquals(null, activity.findViewById<View>(R.id.good_button))
        assertEquals("Yes", yes.findViewWithTag<TextView>("YES").text.toString())
        assertEquals(app.getColor(R.color.DEF_COLOR_YES), yes.cardBackgroundColor.defaultColor)
        val noText = no.findViewWithTag<TextView>("NO")
        assertEquals("Nope", noText.text.toString())
        // The expected pixel size is the stored 40 multiplied by scaledDensity, so the font size
        // is applied as sp.
        assertEquals(40f * app.resources.displayMetrics.scaledDensity, noText.textSize)

        no.performClick()
        assertEquals("Nope", lastSpokenText())
    }

    @Test
    fun oddCountsShowTheirLayoutsCardsAndARebuiltViewRebindsThem() {
        // 3 shows the two-button layout and 5 the four-button one.
        mapOf(3 to R.id.no_button, 5 to R.id.bad_button).forEach { (count, lastCard) ->
            SpeakButtonSettings.setNumberOfButtons(app, count)
            val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
            activity.findViewById<CardView>(lastCard).performClick()
            // The last visible card speaks button count − 1. For example, count 3 expects
            // getButton(2)'s text from the no card.
            assertEquals(SpeakingButton.getButton(count - 1).getText(app), lastSpokenText())
        }

        SpeakButtonSettings.setNumberOfButtons(app, 2)
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        val fragment = fragments.findFragmentById(R.id.buttonsFragment)!!
        // Detaching and re-attaching the fragment rebuilds its view, so the click checks that the
        // new cards get their listeners again.
        fragments.beginTransaction().detach(fragment).commitNow()
        fragments.beginTransaction().attach(fragment).commitNow()
        activity.findViewById<CardView>(R.id.no_button).performClick()
        assertEquals(SpeakingButton.NO.getText(app), lastSpokenText())
    }

    @Test
    fun menuShowsAboutAndOpensSettings() {
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_about_app))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("1.9", dialog.findViewById<TextView>(R.id.tv_version)!!.text.toString())
        // The privacy text opens the policy link as an ACTION_VIEW intent, which is read from the
        // shadow's queue of started activities.
        dialog.findViewById<View>(R.id.ppTextView)!!.performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(app.getString(R.string.privacy_policy_link), privacy.dataString)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        // nextStartedActivity takes from the queue, so this call sees only the settings launch and
        // not the earlier privacy intent.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun barHidesAfterTheDelayUnlessAlwaysShowIsOn() {
        fun barShowsAfterDelay(): Boolean {
            val board = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
            // Advancing the main looper by 7 seconds runs every callback posted for that span,
            // including the bar's hide.
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
            return board.supportActionBar!!.isShowing
        }
        assertEquals(false, barShowsAfterDelay())

        // The option is flipped through the settings screen's row, so the board built next reads
        // the stored value and keeps its bar.
        Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
            .findViewById<View>(R.id.rowAlwaysShowBoardBar).performClick()
        assertEquals(true, barShowsAfterDelay())
    }

    @Test
    fun manyBoardShowsTheDatabaseButtonsAndSpeaks() {
        SpeakButtonSettings.setNumberOfButtons(app, 8)
        val activity = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.buttonsRecyclerView)

        val rows = SpeakButtonSettings.getNumberOfRows(app)
        val columns = SpeakButtonSettings.getNumberOfColumns(app)
        // The adapter count must equal rows × columns from the stored settings, not the button
        // count. At least one child must also be laid out before view holders can be looked up.
        waitFor { grid.adapter!!.itemCount == rows * columns && grid.childCount > 0 }
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1", first.findViewById<TextView>(R.id.buttonText).text.toString())

        first.performClick()
        assertEquals("1", lastSpokenText())
    }

    @Test
    fun settingsPagesStoreTheCountAndEditOnTap() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val pager = settings.get().findViewById<ViewPager2>(R.id.pager)
        assertEquals(1, pager.currentItem)

        // Choosing a page stores its button count: page 2 gives 6 once the main looper has run,
        // and page 3 gives 8.
        pager.setCurrentItem(2, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(6, SpeakButtonSettings.getNumberOfButtons(app))
        val less = settings.get().findViewById<CardView>(R.id.less_button)
        less.performClick()
        // Tapping a card on the settings page opens ButtonSetActivity with that card's ordinal,
        // here LESS's, as the button number.
        val edit = shadowOf(settings.get()).nextStartedActivity
        assertEquals(ButtonSetActivity::class.java.name, edit.component!!.className)
        assertEquals(SpeakingButton.LESS.ordinal, edit.getIntExtra(ButtonSetActivity.BUTTON_NUMBER_KEY, 0))

        pager.setCurrentItem(3, false)
        // The count is read straight from default shared preferences, so the stored key itself is
        // checked.
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt(SpeakingButton.NUMBER_OF_BUTTONS, 0))
        val board = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()
        // With 8 buttons the board uses the RecyclerView grid, so that view must appear.
        waitFor { board.findViewById<RecyclerView>(R.id.buttonsRecyclerView) != null }
    }
}
