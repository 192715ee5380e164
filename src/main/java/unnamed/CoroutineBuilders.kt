package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Coroutines' `launch` for the Java callers. */
object CoroutineBuilders {
    /** `scope.launch(context) { block() }`; [defaults] is the default-arguments mask, always "defaults". */
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend (CoroutineScope) -> Unit,
        @Suppress("UNUSED_PARAMETER") defaults: Int
    ): SpeechJob = SpeechJob(scope.launch(context ?: EmptyCoroutineContext) { block(this) })
}
