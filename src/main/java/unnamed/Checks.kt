package unnamed

import kotlin.jvm.internal.Intrinsics

/** Kotlin's null and equality checks for the Java callers. */
object Checks {
    /** Throws UninitializedPropertyAccessException: a lateinit property read before it was set. */
    @JvmStatic
    fun throwUninitialized(propertyName: String) = Intrinsics.throwUninitializedPropertyAccessException(propertyName)

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = Intrinsics.areEqual(a, b)
}
