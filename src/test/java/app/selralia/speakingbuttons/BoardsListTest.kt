/*
 * Exercises the board list screen under Robolectric: listing and selection, opening and importing
 * boards, reordering and deleting, tips, the rating prompt, the menu and theme, backup and
 * restore, and link imports. Helpers seed boards through the app's repository and launch the list
 * with every controller recorded. They also lay the RecyclerView out at a fixed size, so each row
 * has a view holder. tearDown destroys the controllers, clears the remote-config property and
 * resets night mode.
 */
package app.selralia.speakingbuttons

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.db.ButtonData
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import unnamed.LayoutModel
import unnamed.LayoutRepository
import unnamed.ThemeManager
import unnamed.WidgetPrefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BoardsListTest {
    private val app get() = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
    private val prefs get() = WidgetPrefs.get(app)

    private val controllers = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        // The remote-config path is a JVM system property, so it would carry into later tests if
        // left set.
        System.clearProperty("speakingbuttons.remoteconfig")
        closeAll()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    // Activities left alive would be recreated by a later night-mode change.
    private fun closeAll() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
    }

    /**
     * Writes the pairs to a temp file as one key=value line each and points the remote-config
     * property at it. For example, "a" to "b" gives the line a=b.
     */
    private fun remote(vararg pairs: Pair<String, String>) {
        val f = File.createTempFile("remote", ".properties")
        f.writeText(pairs.joinToString("\n") { "${it.first}=${it.second}" })
        System.setProperty("speakingbuttons.remoteconfig", f.path)
    }

    /**
     * Each board is added with id 0, and the repository assigns ids from 1 upward, as later
     * asserts expect. The board has one button whose text is its name plus " 1", and top marks it
     * as top level.
     */
    private fun board(name: String, top: Boolean = true, source: String? = null) = app.layoutRepository.add(
        LayoutModel(0, name, source, top, 1, 2, listOf(ButtonData(1, null, "$name 1", "en", null)))
    )

    private fun launch(intent: Intent? = null, rating: Boolean = false): ActivityController<LayoutListActivity> {
        if (!rating) prefs.edit().putBoolean("key_do_not_ask_rating", false).commit()
        // setup runs the activity up to resumed. The controller is kept for teardown, and the main
        // looper is drained so posted work has run before the test looks.
        return Robolectric.buildActivity(LayoutListActivity::class.java, intent).setup().also { controllers += it; idle() }
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun rows(rv: RecyclerView): List<View> {
        // An exact 1000×2000 measure and layout bind the rows before they are looked up. The !!
        // fails the test if any item has no bound holder, for example when the list is taller than
        // that height.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(a: Activity) = rows(a.findViewById(R.id.recyclerViewLayouts)).map { it.findViewById<TextView>(R.id.layoutName).text.toString() }

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun launchShowsTopLevelBoardsHighlightsAndReopensTheSelected() {
        // Linked is not top level, so with the top-level filter on, the list shows only A and C,
        // and C's row is the selected one.
        board("A"); board("Linked", top = false); val c = board("C")
        app.getSharedPreferences("speaking_buttons_board_ui", 0).edit().putBoolean("show_only_top_level_boards", true).commit()
        prefs.edit().putLong("selected_layout_id", c.id).commit()
        val controller = launch()
        val a = controller.get()
        assertEquals(listOf("A", "C"), names(a))
        assertEquals(listOf(false, true), rows(a.findViewById(R.id.recyclerViewLayouts)).map { it.isSelected })
        // On launch the list also opens the stored selected board, passing its id as layout_id.
        assertEquals(c.id, started(a).getLongExtra("layout_id", 0))
        assertTrue(prefs.getBoolean("first_launch_completed", false))
        // A rotation keeps the list on screen.
        controller.recreate(); idle()
        // After recreation nothing new is queued, so the selected board is reopened only on the
        // first launch.
        assertNull(started(controller.get()))
    }

    @Test
    fun openBoardSpeaksAndImportedBoardLoadsFirst() {
        board("Food")
        val a = launch().get()
        rows(a.findViewById(R.id.recyclerViewLayouts))[0].performClick()
        // The board screen is built from the intent that the row click queued, so it shows the
        // tapped board.
        val screen = Robolectric.buildActivity(FullscreenActivity::class.java, started(a)).setup().also { controllers += it }.get()
        idle()
        val cell = rows(screen.findViewById(R.id.buttonsRecyclerView))[0] as CardView
        // A button with no colour of its own shows on the default button colour.
        assertEquals(android.graphics.Color.parseColor(ButtonData.DEFAULT_BUTTON_COLOR), cell.cardBackgroundColor.defaultColor)
        cell.performClick()
        assertEquals("Food 1", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Opening a board stores it as the selected one, and the first board added has id 1.
        assertEquals(1L, prefs.getLong("selected_layout_id", -1))

        // A local JSON file serves as a link source: one button with text Hi, and maxCols 3.
        val json = File.createTempFile("board", ".json").apply { writeText("""{"maxCols":3,"buttons":[{"number":1,"text":"Hi"}]}""") }
        val ok = board("Linked", source = Uri.fromFile(json).toString())
        board("Broken", source = "file:///nowhere/board.json")
        idle()
        val overlay = a.findViewById<View>(R.id.loadingOverlay)
        // Rows follow insertion order, so row 2 is Broken. Its load shows the overlay, and when
        // the load fails the overlay hides and no board opens.
        rows(a.findViewById(R.id.recyclerViewLayouts))[2].performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        waitFor { overlay.visibility == View.GONE }
        assertNull(started(a))
        rows(a.findViewById(R.id.recyclerViewLayouts))[1].performClick()
        waitFor { overlay.visibility == View.GONE }
        assertEquals(ok.id, started(a).getLongExtra("layout_id", 0))
        val loaded = LayoutRepository(app).findById(ok.id)!!
        // A fresh repository reads the loaded board back with the file's buttons and a null
        // importSource.
        assertEquals(listOf("Hi"), loaded.buttons.map { it.text }); assertNull(loaded.importSource)
    }

    @Test
    fun dragReordersAndDeleteClearsSelection() {
        board("A"); val b = board("B"); board("C")
        val a = launch().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerViewLayouts); rows(rv)
        // The ItemTouchHelper is the list's first item decoration. Its callback is private, so it
        // is read by reflection from the mCallback field.
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // onMove from position 0 to 2, followed by clearView to end the drag, turns A, B, C into
        // B, C, A, and waitFor then sees that order stored.
        cb.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(2)!!)
        cb.clearView(rv, rv.findViewHolderForAdapterPosition(2)!!)
        waitFor { app.layoutRepository.getAll().map { it.name } == listOf("B", "C", "A") }
        assertEquals(listOf("B", "C", "A"), LayoutRepository(app).getAll().map { it.name }) // as read at the next start

        prefs.edit().putLong("selected_layout_id", b.id).commit()
        // Deleting B, which is stored as selected, removes its row and resets selected_layout_id
        // to -1.
        rows(rv)[0].findViewById<View>(R.id.layoutDelete).performClick()
        idle()
        assertEquals(listOf("C", "A"), names(a))
        assertEquals(-1L, prefs.getLong("selected_layout_id", -1))
    }

    @Test
    fun tipsCardFromRemoteThenCacheThenBuiltIn() {
        prefs.edit().putBoolean("first_launch_completed", true).commit()
        val url = "https://m.youtube.com/watch?v=1"
        // Remote config serves one English tip with a video link, and the card's more button reads
        // Watch video for it.
        remote("tips_en" to """[{"id":"r","title":"Remote tip","message":"m","url":"$url"}]""")
        var a = launch().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tipCard).visibility)
        assertEquals("Remote tip", a.findViewById<TextView>(R.id.tipTitle).text)
        val more = a.findViewById<TextView>(R.id.tipLearnMore)
        assertEquals("Watch video", more.text)
        more.performClick()
        assertEquals(url, started(a).dataString)
        a.findViewById<View>(R.id.tipDismiss).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tipCard).visibility)

        val visit = app.tipVisitState
        // Resetting the in-memory visit state makes the next launch pick a tip again.
        visit.dismissed = false; visit.currentTipId = null; visit.newTipRequested = true
        // The remote JSON is unparseable, so the catalog cached on the first launch is used and
        // the same remote tip shows.
        remote("tips_en" to "not json")
        a = launch().get()
        assertEquals("Remote tip", a.findViewById<TextView>(R.id.tipTitle).text)
        a.findViewById<View>(R.id.tipTurnOff).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tipCard).visibility)

        // With the turn-off key and the cached catalog removed and the remote still unparseable,
        // only a built-in tip can show.
        prefs.edit().remove("tips_dismiss_all").remove("tips_catalog_json_en").commit()
        a = launch().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tipCard).visibility)
        assertTrue(a.findViewById<TextView>(R.id.tipTitle).text in listOf("Open a board", "Put boards in order", "Keep your boards safe", "Dark theme"))
    }

    @Test
    fun ratingPromptAsksLaterThenOpensStoreForFourStars() {
        // An install time of 0 makes the install old enough for the rating prompt to appear.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = 0
        launch(rating = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // Later is picked, and the count of shown dialogs is kept so the next launch can prove
        // that no new prompt appeared.
        val asked = ShadowDialog.getShownDialogs().size
        launch(rating = true)
        assertEquals(asked, ShadowDialog.getShownDialogs().size)
        // Setting the request date to 0 puts the last ask far in the past, so the prompt is due
        // again.
        prefs.edit().putLong("key_date_of_rating_request", 0).commit()
        // Closed with back, it waits its three days too.
        launch(rating = true)
        // Cancelling with back also starts the wait, so the next launch shows nothing and the
        // count grows only by this cancelled prompt.
        ShadowDialog.getLatestDialog().cancel(); idle()
        launch(rating = true)
        assertEquals(asked + 1, ShadowDialog.getShownDialogs().size)
        prefs.edit().putLong("key_date_of_rating_request", 0).commit()
        val a = launch(rating = true).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Four stars followed by the positive button open the store page for this package through
        // a market URI.
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 4f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=${app.packageName}", started(a).dataString)
        assertTrue(!prefs.getBoolean("key_do_not_ask_rating", true))
    }

    @Test
    fun menuThemeAboutTtsAndFab() {
        // A donate URL in remote config makes the about dialog show its donate button.
        remote("donate_url" to "https://example.com/donate")
        val a = launch().get()
        shadowOf(a).clickMenuItem(R.id.action_about_app)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.donateButton)!!.visibility)
        shadowOf(a).clickMenuItem(R.id.tts_settings)
        assertEquals("com.android.settings.TTS_SETTINGS", started(a).action)
        mapOf(
            R.id.action_find_buttons to FindButtonsActivity::class.java,
            R.id.action_app_settings to AppSettingsActivity::class.java,
            R.id.action_user_guide to UserGuideActivity::class.java,
            R.id.action_image_board to ImageBoardImportActivity::class.java
        ).forEach { (item, screen) ->
            shadowOf(a).clickMenuItem(item)
            assertEquals(screen.name, started(a).component!!.className)
        }
        val fab = a.findViewById<ExtendedFloatingActionButton>(R.id.fabAddLayout)
        // The first tap only extends the FAB and starts nothing. The second tap opens a new board
        // screen.
        fab.performClick()
        assertTrue(fab.isExtended); assertNull(started(a))
        fab.performClick()
        assertEquals(FullscreenActivity::class.java.name, started(a).component!!.className)

        shadowOf(a).clickMenuItem(R.id.action_theme)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The theme list starts checked on item 0, and picking item 1 switches to night mode.
        assertEquals(0, dialog.listView.checkedItemPosition)
        shadowOf(dialog.listView).performItemClick(1)
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        closeAll()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Night mode was reset by hand, so init must restore the choice the picker stored.
        ThemeManager.init(app) // as at the next start
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun backupThenRestoreAddsBoardsWithFreeIds() {
        board("Food")
        val a = launch().get()
        shadowOf(a).clickMenuItem(R.id.action_backup)
        // Backup writes the file to the app's external files dir asynchronously, so waitFor polls
        // until the board's name is in it.
        val file = File(a.getExternalFilesDir(null), "speaking_buttons_backup.json")
        waitFor { file.exists() && "Food" in file.readText() }
        shadowOf(a).clickMenuItem(R.id.action_restore)
        val pick = started(a)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The restore picker is answered with the backup file's URI as a successful result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { app.layoutRepository.getAll().size == 2 }
        // Restoring the same backup adds a second Food instead of replacing it, and that board
        // takes the free id 2.
        assertEquals(listOf(1L, 2L), LayoutRepository(app).getAll().map { it.id })
    }

    @Test
    fun linkInIntentOrNewIntentImportsBoard() {
        val link = "https://example.com/speaking-buttons/boards/food.json"
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // A VIEW intent carrying a link at launch imports a board whose importSource is that link.
        waitFor { app.layoutRepository.getAll().any { it.importSource == link } }
        c.recreate() // a rotation imports nothing again
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$link?2")))
        waitFor { app.layoutRepository.getAll().any { it.importSource == "$link?2" } }
        // Exactly two imports exist, in order, so the recreate added no duplicate and the new
        // intent imported its own link.
        assertEquals(listOf(link, "$link?2"), app.layoutRepository.getAll().map { it.importSource })
    }
}
