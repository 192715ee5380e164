package unnamed

/** Kotlin's list functions for the Java callers. */
object ListUtils {
    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> getOrNull(index: Int, list: List<T>): T? = list.getOrNull(index)
}
