package unnamed

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.selralia.speakingbuttons.R

/** What a [BlockingProgressDialog] says while its work runs. */
enum class ProgressMessage(@StringRes val textRes: Int) {
    BACKUP(R.string.backup_in_progress),
    RESTORE(R.string.restore_in_progress)
}

/** A dialog that cannot be cancelled, shown from [start] to [finish]. */
class BlockingProgressDialog(private val activity: Activity, private val message: ProgressMessage) {
    private var dialog: AlertDialog? = null

    fun start() {
        dialog = AlertDialog.Builder(activity).setMessage(message.textRes).setCancelable(false).show()
    }

    fun finish() {
        dialog?.dismiss()
        dialog = null
    }
}
