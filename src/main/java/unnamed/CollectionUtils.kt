package unnamed

/** Kotlin's `mapOf(pairs)` for the Java callers (keeps the pairs' order). */
object MapUtils {
    @JvmStatic
    fun <K, V> toMap(vararg pairs: SizePair<K, V>): Map<K, V> = pairs.map { it.first to it.second }.toMap()
}

/** Kotlin's `listOf(items)` for the Java callers. */
object ArrayUtils {
    @JvmStatic
    fun <T> asList(vararg items: T): List<T> = items.asList()
}
