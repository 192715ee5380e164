package unnamed

/** Kotlin's `listOf` for the Java callers. */
object ListFactory {
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = kotlin.collections.listOf(*items)
}
