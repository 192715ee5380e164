/*
 * A suspend block for the image import screen. Role 12 reads all boards on the IO dispatcher,
 * stores them in the activity's existingBoards and then, back on the calling context, runs the
 * name collision check.
 */
package unnamed

import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A coroutine block of the image import screen; [role] 12 loads the stored boards for the name check. */
class ImportJobBlock(
    private val target: Any,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val role: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (role.toInt()) {
            12 -> {
                val activity = target as ImageBoardImportActivity
                val repository = (activity.application as SpeakingButtonsApp).layoutRepository
                activity.existingBoards = withContext(Dispatchers.IO) { repository.getAll() }
                // This runs only after existingBoards is set, so the check sees the freshly loaded
                // list.
                activity.updateNameCollision()
            }
        }
    }
}
