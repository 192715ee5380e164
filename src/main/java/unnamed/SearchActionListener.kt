package unnamed

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.selralia.speakingbuttons.FindButtonsActivity

/** Role 2: the keyboard's search action searches for the typed text. */
class SearchActionListener(
    private val activity: FindButtonsActivity,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        activity.search(v.text.toString())
        return true
    }
}

/** Role 10: shows the soft keyboard for the screen's search field. */
class ShowKeyboardRunnable(
    private val activity: FindButtonsActivity,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : Runnable {
    override fun run() {
        val imm = activity.getSystemService(InputMethodManager::class.java)
        imm?.showSoftInput(activity.searchEditText, InputMethodManager.SHOW_IMPLICIT)
    }
}
