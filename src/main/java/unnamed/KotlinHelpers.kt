package unnamed

/** Kotlin's `startsWith` for the Java callers. */
object StringExt {
    @JvmStatic
    fun startsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}

/** Kotlin's null checks: a lateinit read before it is set, and `==`. */
object NullChecks {
    @JvmStatic
    fun throwUninitialized(name: String): Nothing = throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

/** The expected size of a collection built from [items]. */
object CollectionSizes {
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

/** Kotlin's `emptyList()`. */
class EmptyListHolder private constructor() {
    companion object {
        @JvmField
        val INSTANCE: List<Nothing> = emptyList()
    }
}
