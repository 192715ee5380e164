package unnamed

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** The screens' AppCompatActivity, with the action bar as [ActionBarHelper]. */
open class BaseActivity : AppCompatActivity() {
    fun getActionBarHelper(): ActionBarHelper? = supportActionBar?.let { ActionBarHelper(it) }

    fun setToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }

    fun registerForResult(callback: ResultCallback, contract: ResultContract) = ResultLauncher(registerForActivityResult(contract, callback))

    /** `getLifecycleRegistry().register(observer, owner)`: [owner]'s lifecycle gains [observer]. */
    fun getLifecycleRegistry() = this
    fun register(observer: LifecycleObserver, owner: LifecycleOwner) = owner.lifecycle.addObserver(observer)
}
