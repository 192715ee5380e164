package unnamed

import java.util.Locale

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
