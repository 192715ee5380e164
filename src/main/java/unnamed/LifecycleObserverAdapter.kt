package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity

/** Follows a screen's lifecycle; [role] 2: leaving the image import screen cancels a running import. */
class LifecycleObserverAdapter(private val target: Any, private val role: Byte) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (role.toInt() == 2 && event == Lifecycle.Event.ON_DESTROY) {
            (target as ImageBoardImportActivity).importJob?.cancel(null)
        }
    }
}
