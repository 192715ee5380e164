package unnamed

import app.selralia.speakingbuttons.FindButtonsActivity
import app.selralia.speakingbuttons.db.ButtonData
import java.util.Locale

/** A button whose text matches the query, with its board. */
class SearchHit(
    @JvmField val boardName: String,
    @JvmField val layoutId: Long,
    @JvmField val text: String
)

/** A row of the results: the board name over its hits. */
class HeaderItem(@JvmField val title: String?)

/** A row of the results: one hit. */
class ResultItem(@JvmField val hit: SearchHit)

/**
 * Role 1: maps a loaded button to a [SearchHit] when its text contains [needle] (lower case,
 * Locale.ROOT), else to null.
 */
class QueryPredicate(
    private val activity: FindButtonsActivity,
    private val needle: String,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        val button = item as ButtonData
        val text = button.text ?: return null
        if (!text.lowercase(Locale.ROOT).contains(needle)) return null
        val board = activity.searchIndex[button] as LayoutModel? ?: return null
        return SearchHit(board.name, board.id, text)
    }
}
