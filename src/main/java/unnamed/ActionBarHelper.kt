package unnamed

import androidx.appcompat.app.ActionBar

/** AndroidX's ActionBar under the name the screens use. */
class ActionBarHelper(private val actionBar: ActionBar) {
    fun setDisplayHomeAsUpEnabled(enabled: Boolean) = actionBar.setDisplayHomeAsUpEnabled(enabled)

    fun setHomeAsUpEnabled(enabled: Boolean) = actionBar.setDisplayHomeAsUpEnabled(enabled)

    fun setTitle(title: CharSequence?) {
        actionBar.title = title
    }
}
