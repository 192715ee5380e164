package unnamed

import app.selralia.speakingbuttons.db.ButtonData
import java.util.Locale

/**
 * The predicates of the sequence steps: role 6 keeps buttons (`filterIsInstance<ButtonData>`),
 * role 18 tells nulls (`filterNotNull`).
 */
class ItemPredicate(private val role: Byte) : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = when (role.toInt()) {
        6 -> item is ButtonData
        else -> item == null
    }
}

/** Role 3: the sort keys of the found buttons: board name, then button text, ignoring case. */
class SortKeys(@Suppress("UNUSED_PARAMETER") role: Byte) {
    @JvmField
    val selectors: Array<(Any?) -> Comparable<*>?> = arrayOf(
        { (it as SearchHit).boardName.lowercase(Locale.ROOT) },
        { (it as SearchHit).boardName },
        { (it as SearchHit).text.lowercase(Locale.ROOT) },
        { (it as SearchHit).text }
    )
}
