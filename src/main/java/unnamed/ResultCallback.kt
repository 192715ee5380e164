package unnamed

import android.content.BroadcastReceiver
import androidx.activity.result.ActivityResultCallback

/**
 * A callback that takes one value: an activity result, a switch's new state or a finished job's
 * cause. [role] picks what it does with [target].
 */
open class ResultCallback(@JvmField val target: Any?, @JvmField val role: Byte) :
    (Any?) -> Unit, ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) = invoke(result)

    override fun invoke(value: Any?) {
        when (val t = target) {
            // A broadcast kept alive with goAsync ends when its job completes.
            is BroadcastReceiver.PendingResult -> t.finish()
        }
    }
}
