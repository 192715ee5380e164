/*
 * Checks that the app settings screen seeds its three switches from two preference files. It then
 * checks that tapping each row flips its switch and writes the new value only to that switch's own
 * file. The board options live in the board-UI shared preferences, and the tips option lives in
 * WidgetPrefs.
 */
package app.selralia.speakingbuttons

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.WidgetPrefs

@RunWith(RobolectricTestRunner::class)
class AppSettingsActivityTest {
    @Test
    fun rowsSeedFromStoredValuesAndStoreTheFlippedSwitch() {
        val context = RuntimeEnvironment.getApplication()
        val boardUi = context.getSharedPreferences("speaking_buttons_board_ui", Context.MODE_PRIVATE)
        // commit writes synchronously, so the activity built below already reads the seeded
        // values.
        boardUi.edit().putBoolean("show_only_top_level_boards", true).commit()
        WidgetPrefs.get(context).edit().putBoolean("tips_dismiss_all", true).commit()

        val activity = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        fun switch(id: Int) = activity.findViewById<SwitchMaterial>(id).isChecked
        assertEquals(listOf(true, false, true),
            listOf(switch(R.id.switchTopLevelBoards), switch(R.id.switchAlwaysShowBoardBar), switch(R.id.switchDismissTips)))

        // The clicks go to the rows, not the switches, so each row must pass the tap on to its
        // switch.
        activity.findViewById<android.view.View>(R.id.rowTopLevelBoards).performClick()
        activity.findViewById<android.view.View>(R.id.rowAlwaysShowBoardBar).performClick()
        activity.findViewById<android.view.View>(R.id.rowDismissTips).performClick()

        assertEquals(listOf(false, true, false),
            listOf(switch(R.id.switchTopLevelBoards), switch(R.id.switchAlwaysShowBoardBar), switch(R.id.switchDismissTips)))
        assertEquals(false, boardUi.getBoolean("show_only_top_level_boards", true))
        // Each default passed here is the opposite of the expected value, so a missing key would
        // fail the assert.
        assertEquals(true, boardUi.getBoolean("always_show_board_bar", false))
        assertEquals(false, WidgetPrefs.get(context).getBoolean("tips_dismiss_all", true))
        // Each switch goes to its own file only.
        assertEquals(false, boardUi.contains("tips_dismiss_all"))
        assertEquals(false, WidgetPrefs.get(context).contains("always_show_board_bar"))
    }
}
