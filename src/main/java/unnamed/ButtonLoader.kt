package unnamed

import app.selralia.speakingbuttons.FindButtonsActivity
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.db.ButtonData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.IdentityHashMap

/**
 * Loads every button of every stored board off the main thread into the screen's `buttons`, and
 * its `searchIndex` (each button to its board), then runs the search for the text already typed.
 */
class ButtonLoader(
    private val activity: FindButtonsActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = (activity.application as SpeakingButtonsApp).layoutRepository
        val layouts = withContext(Dispatchers.IO) { repository.getAll() }
        // Identity keys: equal buttons on two boards stay two entries.
        val index = IdentityHashMap<ButtonData, LayoutModel>()
        layouts.forEach { layout -> layout.buttons.forEach { index[it] = layout } }
        activity.buttons = layouts.flatMap { it.buttons }
        activity.searchIndex = index
        activity.search(activity.searchEditText.text?.toString() ?: "")
    }
}
