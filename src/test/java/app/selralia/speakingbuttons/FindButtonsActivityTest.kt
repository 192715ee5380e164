/*
 * Checks the find buttons screen across two saved boards. A search ignores case and matches
 * anywhere in a button's text. Hits are grouped under board headers ordered by board name, and by
 * text within a board: "LION" gives Food's "lion bar", then Zoo's "Lion" and "Sea lion", and
 * leaves out "Tiger". Tapping a hit opens its board in the full-screen activity.
 */
package app.selralia.speakingbuttons

import android.view.View
import android.view.inputmethod.EditorInfo
import org.robolectric.RuntimeEnvironment
import app.selralia.speakingbuttons.db.ButtonData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.HeaderItem
import unnamed.LayoutModel
import unnamed.ResultItem

@RunWith(RobolectricTestRunner::class)
class FindButtonsActivityTest {
    private fun button(n: Int, text: String) = ButtonData(n, null, text, "en", 16)

    @Test
    fun searchesEveryBoardGroupsSortedHitsAndOpensTheBoard() {
        val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
        val zoo = app.layoutRepository.add(LayoutModel(0, "Zoo", null, true, 1, 3,
            listOf(button(1, "Sea lion"), button(2, "Tiger"), button(3, "Lion"))))
        app.layoutRepository.add(LayoutModel(0, "Food", null, true, 1, 2,
            listOf(button(1, "lion bar"), button(2, "Bread"))))

        val activity = Robolectric.buildActivity(FindButtonsActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        // Boards load in the background. The loop idles the main looper until all five buttons of
        // the two boards are in memory, or five seconds have passed.
        while (activity.buttons.size < 5 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Flattens the adapter rows into strings, with headers marked "# ", so one list comparison
        // checks both the grouping and the order.
        fun rows() = activity.adapter.items.map { if (it is HeaderItem) "# " + it.title else (it as ResultItem).hit.text }
        fun empty() = if (activity.emptyText.visibility == View.VISIBLE) activity.emptyText.text.toString() else null

        activity.searchEditText.setText("LION")
        assertEquals(listOf("# Food", "lion bar", "# Zoo", "Lion", "Sea lion"), rows())
        assertEquals(null, empty())

        activity.searchEditText.setText("xyz")
        assertEquals(listOf<String>(), rows())
        assertEquals(activity.getString(R.string.find_buttons_no_matches), empty())

        // Text made only of spaces counts as an empty search and shows the empty-search prompt,
        // not the no-matches message.
        activity.searchEditText.setText("   ")
        assertEquals(activity.getString(R.string.find_buttons_empty), empty())

        // The keyboard's search action searches the typed text.
        activity.searchEditText.setText("tiger")
        // The items are cleared first, so a rebuilt list can only come from the editor's search
        // action.
        activity.adapter.items.clear()
        activity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("# Zoo", "Tiger"), rows())

        ShadowLooper.idleMainLooper()
        // Position 1 is the first hit under the Zoo header, so the started intent must carry the
        // Zoo board's id.
        activity.resultsRecycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, started.component!!.className)
        assertEquals(zoo.id, started.getLongExtra("layout_id", -1))
    }
}
