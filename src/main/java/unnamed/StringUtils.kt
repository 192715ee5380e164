package unnamed

/** Kotlin's text functions for the Java callers; a trailing Int is a default-arguments mask. */
object StringUtils {
    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()

    @JvmStatic
    fun indexOf(
        text: CharSequence,
        string: String,
        startIndex: Int,
        ignoreCase: Boolean,
        @Suppress("UNUSED_PARAMETER") defaults: Int
    ): Int = text.indexOf(string, startIndex, ignoreCase)

    @JvmStatic
    fun contains(text: CharSequence?, other: CharSequence, ignoreCase: Boolean): Boolean =
        text?.contains(other, ignoreCase) ?: false

    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
}
