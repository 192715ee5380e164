/*
 * Only afterTextChanged acts, once per edit. Role 3 reruns the find-buttons search on the whole
 * text, and role 5 rechecks the import screen's name collision. Other roles and the before and
 * during callbacks do nothing.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import app.selralia.speakingbuttons.FindButtonsActivity
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity

/** Hands each text change to the screen that [role] names. */
class TextWatcherAdapter(private val target: Any, private val role: Byte) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        when (role.toInt()) {
            3 -> (target as FindButtonsActivity).search(s.toString())
            5 -> (target as ImageBoardImportActivity).updateNameCollision()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
