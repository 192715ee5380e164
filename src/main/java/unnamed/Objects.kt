package unnamed

/** Null-safe equality for the Java callers. */
object Objects {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b
}
