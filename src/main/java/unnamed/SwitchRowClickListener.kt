package unnamed

import android.view.View
import android.widget.CompoundButton

/** A tap on a settings row flips its switch and hands the new state to [onToggle]. */
class SwitchRowClickListener(
    private val switch: CompoundButton,
    private val onToggle: ResultCallback,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : View.OnClickListener {
    override fun onClick(v: View?) {
        switch.toggle()
        onToggle.invoke(switch.isChecked)
    }
}
