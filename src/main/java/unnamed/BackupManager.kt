package unnamed

import android.net.Uri
import android.widget.Toast
import app.selralia.speakingbuttons.LayoutListActivity
import app.selralia.speakingbuttons.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/** Backup, restore and link import of the boards, for the boards list. */
class BackupManager(component: AppComponent, private val activity: LayoutListActivity) {
    private val repository = component.layoutRepository

    /**
     * Writes all boards as `{"layouts":[...]}` to `speaking_buttons_backup.json` in the app's
     * external files folder (reachable over USB) and says where.
     */
    suspend fun backup() {
        var file: File? = null
        try {
            activity.runWithProgress(ProgressMessage.BACKUP) {
                val dir = activity.getExternalFilesDir(null) ?: activity.filesDir
                val out = File(dir, BACKUP_FILE_NAME)
                out.writeText(LayoutModel.listToJson(repository.getAll()).toString())
                file = out
            }
        } catch (e: Exception) {
        }
        val saved = file
        toast(if (saved != null) activity.getString(R.string.backup_saved, saved.absolutePath) else activity.getString(R.string.backup_failed))
    }

    /** Adds the boards of the backup file at [uri]; a board whose id is taken gets a new id. */
    suspend fun restore(uri: Uri) {
        var count = -1
        try {
            activity.runWithProgress(ProgressMessage.RESTORE) {
                val text = activity.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
                val layouts = LayoutModel.listFromJson(JSONObject(text))
                layouts.forEach { repository.add(it) }
                count = layouts.size
            }
        } catch (e: Exception) {
        }
        toast(if (count >= 0) activity.getString(R.string.restore_done, count) else activity.getString(R.string.restore_failed))
    }

    /** Adds a board whose buttons load from [uri] when it is first opened. */
    suspend fun importFromLink(uri: Uri) {
        val link = uri.toString()
        val name = uri.lastPathSegment?.substringBeforeLast('.') ?: link
        withContext(Dispatchers.IO) { repository.add(LayoutModel(0L, name, link, true, 1, 1, emptyList())) }
        toast(activity.getString(R.string.board_imported, name))
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val BACKUP_FILE_NAME = "speaking_buttons_backup.json"
    }
}
