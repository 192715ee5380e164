package unnamed

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** The screens' AppCompatActivity, with the action bar as [ActionBarHelper]. */
open class BaseActivity : AppCompatActivity() {
    fun getActionBarHelper(): ActionBarHelper? = supportActionBar?.let { ActionBarHelper(it) }

    fun setToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }
}
