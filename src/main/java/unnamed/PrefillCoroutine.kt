/*
 * PrefillLookup picks the board a new widget starts on, and PrefillCoroutine uses such an id to
 * fill the configure screen. The coroutine reads every board off the main thread and stores the
 * list on the activity. It then selects the prefill board and sets the rows and columns spinners.
 * Only after that does it attach the board listener and set boardsLoaded. The continuation
 * parameters are never used.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.widget.BoardWidgetConfigureActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The board a newly pinned widget starts with: its options' prefill id, else the board selected in the list. */
object PrefillLookup {
    @JvmStatic
    fun findPrefillLayoutId(context: Context, appWidgetId: Int, @Suppress("UNUSED_PARAMETER") continuation: Any?): Long? {
        // Reads the options of this widget id; a missing extra reads as 0.
        val fromOptions = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
            .getLong("extra_prefill_layout_id", 0L)
        // Only a positive id counts, so 0 or a negative value falls through to the stored
        // selection.
        if (fromOptions > 0L) return fromOptions
        // Falls back to the board last selected in the boards list, which is -1 when none is
        // stored.
        val selected = WidgetPrefs.get(context).getLong("selected_layout_id", -1L)
        return if (selected > 0L) selected else null
    }
}

/**
 * Loads the boards of the configure screen into its board spinner, selects the prefill board
 * (else the first), offers that board's rows and columns, then lets Save work.
 */
class PrefillCoroutine(
    private val activity: BoardWidgetConfigureActivity,
    private val prefillLayoutId: Long,
    private val app: SpeakingButtonsApp,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the repository read runs on the IO dispatcher; the steps after it resume on the
        // caller's dispatcher.
        val boards = withContext(Dispatchers.IO) { app.layoutRepository.getAll() }
        activity.boards = boards
        // indexOfFirst gives -1 when no board matches, and that becomes 0. With ids [4, 7, 9],
        // prefill 7 gives index 1, while prefill 12 or 0 gives the first board.
        val index = boards.indexOfFirst { it.id == prefillLayoutId }.coerceAtLeast(0)
        val spinner = activity.boardSpinner
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, boards.map { it.name })
        // With no boards, index 0 would be out of range, so selection and spinners are skipped and
        // only the empty adapter is set.
        if (boards.isNotEmpty()) {
            spinner.setSelection(index)
            activity.selectedBoard = index
            val board = boards[index]
            activity.populateSpinners(board)
            // Runs after populateSpinners has filled the spinners, so the board's own maximum rows
            // and columns can be selected.
            BoardWidgetConfigureActivity.selectSpinnerValue(activity.rowsSpinner, board.maxRows)
            BoardWidgetConfigureActivity.selectSpinnerValue(activity.columnsSpinner, board.maxCols)
        }
        // Later picks repopulate the spinners from the list captured here but leave the rows and
        // columns choice to populateSpinners.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                activity.selectedBoard = position
                activity.populateSpinners(boards[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Set last, after the boards and selection are in place.
        activity.boardsLoaded = true
    }
}
