package unnamed

/** Kotlin's IntProgression, iterated from Java. */
open class NumberProgression(first: Int, last: Int, step: Int) : Iterable<Int> {
    private val progression = IntProgression.fromClosedRange(first, last, step)

    override fun iterator(): Iterator<Int> = NumberProgressionIterator(progression.iterator())
}

/** `first..last step step`. */
class IntRangeProgression(first: Int, last: Int, step: Int) : NumberProgression(first, last, step)

/** The progression's IntIterator; [hasNext] is also readable as a field. */
class NumberProgressionIterator(private val iterator: IntIterator) : Iterator<Int> {
    @JvmField
    var hasNext: Boolean = iterator.hasNext()

    fun nextInt(): Int = iterator.nextInt().also { hasNext = iterator.hasNext() }

    override fun hasNext(): Boolean = hasNext

    override fun next(): Int = nextInt()
}
