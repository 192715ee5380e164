package unnamed

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/** Something running that can be cancelled. */
interface CancellableJob {
    fun cancel(cause: CancellationException?)
}

/** A launched coroutine's Job, as the Java callers hold it. */
open class SpeechJob(@JvmField val job: Job) : CancellableJob {
    override fun cancel(cause: CancellationException?) = job.cancel(cause)

    fun invokeOnCompletion(handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
}
