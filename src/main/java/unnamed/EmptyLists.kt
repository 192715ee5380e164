package unnamed

/** Kotlin's empty list; `List<Nothing>` is a raw `List` for Java, so it fits any list field. */
object EmptyLists {
    @JvmField
    val EMPTY: List<Nothing> = emptyList()
}
