package unnamed

/** More of Kotlin's text functions for the Java callers. */
object StringHelper {
    @JvmStatic
    fun replace(text: String, oldChar: Char, newChar: Char): String = text.replace(oldChar, newChar)

    /** Kotlin's `String?.equals(other)`: exact, case-sensitive, null-safe. */
    @JvmStatic
    fun textEquals(a: String?, b: String?): Boolean = a.equals(b)
}
