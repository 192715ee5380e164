package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/** Lifecycle's coroutine scope and Kotlin's coerceIn for the Java callers. */
object LifecycleScopes {
    @JvmStatic
    fun lifecycleScope(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope

    @JvmStatic
    fun scopeOf(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope

    @JvmStatic
    fun coerceIn(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun coerceInLong(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
}
