package unnamed

import android.content.BroadcastReceiver
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultCallback
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity

/**
 * A callback that takes one value: an activity result, a switch's new state or a finished job's
 * cause. [role] picks what it does with [target].
 */
open class ResultCallback(@JvmField val target: Any?, @JvmField val role: Byte) :
    (Any?) -> Unit, ActivityResultCallback<Uri?> {

    override fun onActivityResult(result: Uri?) = invoke(result)

    override fun invoke(value: Any?) {
        when (val t = target) {
            // A broadcast kept alive with goAsync ends when its job completes.
            is BroadcastReceiver.PendingResult -> t.finish()
            // 11: an image was chosen (null: the picker was closed): preview it, switch the hints.
            is ImageBoardImportActivity -> if (role.toInt() == 11 && value is Uri) {
                t.imageUri = value
                t.imagePath = value.path
                t.imagePreview.setImageURI(value)
                t.imagePreview.visibility = View.VISIBLE
                t.imagePreviewPlaceholder.visibility = View.GONE
                t.imagePickHint.visibility = View.GONE
                t.imageConfirmHint.visibility = View.VISIBLE
                t.showError(null)
            }
        }
    }
}
