package unnamed

import app.selralia.speakingbuttons.db.ButtonData
import java.util.Locale

/** Kotlin's `asSequence()` of a list. */
class ListSequence(list: List<*>, @Suppress("UNUSED_PARAMETER") role: Byte) :
    Sequence<Any?> by list.asSequence()

/** Kotlin's `filter` ([sendWhen] true) or `filterNot` ([sendWhen] false) of a sequence. */
class FilterSequence(sequence: Sequence<Any?>, sendWhen: Boolean, predicate: (Any?) -> Boolean) :
    Sequence<Any?> by (if (sendWhen) sequence.filter(predicate) else sequence.filterNot(predicate))

/** Role 4: Kotlin's `map` of a sequence; role 3: its `sortedWith` a comparator. */
class SequenceTransform(sequence: Sequence<Any?>, step: Any, role: Byte) : Sequence<Any?> by (
    @Suppress("UNCHECKED_CAST")
    when (role.toInt()) {
        3 -> sequence.sortedWith(step as Comparator<Any?>)
        else -> sequence.map(step as (Any?) -> Any?)
    })

/** Kotlin's sequence terminals for the Java callers. */
object Sequences {
    @JvmStatic
    fun toList(sequence: Sequence<*>): List<Any?> = sequence.toList()
}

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

/** Kotlin's `compareBy` over the given [SortKeys]. */
class KeyComparator(keys: SortKeys, @Suppress("UNUSED_PARAMETER") role: Byte) :
    Comparator<Any?> by compareBy(*keys.selectors)
