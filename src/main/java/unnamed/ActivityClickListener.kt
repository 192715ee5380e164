package unnamed

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.selralia.speakingbuttons.R
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.imageimport.BoardImageService
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen's click: [role] 0 goes back (toolbar Up), 1 opens the image picker, 2 starts the import. */
class ActivityClickListener(private val target: Any, private val role: Byte) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = target as ImageBoardImportActivity
        when (role.toInt()) {
            0 -> activity.finish()
            1 -> activity.pickImageLauncher.launch("image/*")
            2 -> startImport(activity)
        }
    }

    /**
     * Sends the chosen image, name, locale and share-sample choice to the board-image service and
     * stores the board it returns; a failure shows [ImageBoardImportActivity.toErrorMessage]'s text.
     */
    private fun startImport(activity: ImageBoardImportActivity) {
        val uri = activity.imageUri
        if (uri == null) {
            activity.showError(activity.getString(R.string.image_no_image))
            return
        }
        val name = activity.boardNameEdit.text?.toString()?.trim() ?: ""
        val locale = activity.localeTags[activity.localeSpinner.selectedItemPosition]
        val shareSample = activity.shareSampleCheckBox.isChecked
        val repository = (activity.application as SpeakingButtonsApp).layoutRepository
        activity.setBusy(true)
        activity.importJob = activity.lifecycleScope.launch {
            try {
                val board = withContext(Dispatchers.IO) {
                    val image = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    BoardImageService.convert(image, name, locale, shareSample)
                }
                withContext(Dispatchers.IO) { repository.add(board) }
                activity.finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ensureActive() // the screen was left: nothing to show
                // Anything but the service's own failure (e.g. an unreadable file) is a failure without detail.
                activity.showError(activity.toErrorMessage(e as? ImportException ?: ImportException("internal", null)))
                activity.setBusy(false)
            }
        }
    }
}
