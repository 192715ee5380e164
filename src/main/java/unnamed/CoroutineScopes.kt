package unnamed

import android.app.Activity
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/** A coroutine scope, as the Java callers hold it. */
interface y00 : CoroutineScope

/** Coroutines' `SupervisorJob()`: children fail alone. */
object h30 {
    @JvmStatic
    fun d(): CoroutineContext = SupervisorJob()
}

/** A `Job()` made for a scope of its own. */
class ScopeJob(@JvmField val job: CompletableJob)

object JobFactory {
    @JvmStatic
    fun newJob(): ScopeJob = ScopeJob(Job())
}

/** A dispatcher, as the Java callers hold it. */
class TaskDispatcher(@JvmField val dispatcher: CoroutineDispatcher)

object DispatcherProvider {
    @JvmField
    val DEFAULT = TaskDispatcher(Dispatchers.Default)
}

/** Coroutines' `Dispatchers.IO`. */
object DispatchersIO {
    @JvmField
    val IO: CoroutineDispatcher = Dispatchers.IO

    @JvmField
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
}

/** Coroutine contexts joined with `+`; and edge-to-edge drawing of a window. */
object CoroutineContexts {
    @JvmStatic
    fun plus(job: ScopeJob, context: CoroutineContext): CoroutineContext = job.job + context

    @JvmStatic
    fun plus(first: CoroutineContext, second: CoroutineContext): CoroutineContext = first + second

    /** Lets the activity draw behind the system bars (activity 1.3.1 has no enableEdgeToEdge). */
    @JvmStatic
    fun enableEdgeToEdge(
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") statusBarStyle: BarStyle,
        @Suppress("UNUSED_PARAMETER") navigationBarStyle: BarStyle
    ) = WindowCompat.setDecorFitsSystemWindows(activity.window, false)
}

/** Coroutines' `CoroutineScope(context)` and `scope.cancel()`. */
object CoroutineScopes {
    @JvmStatic
    fun create(context: CoroutineContext): y00 = object : y00 {
        override val coroutineContext = CoroutineScope(context).coroutineContext
    }

    @JvmStatic
    fun createScope(context: CoroutineContext): y00 = create(context)

    @JvmStatic
    fun cancel(scope: CoroutineScope) = scope.cancel()
}
