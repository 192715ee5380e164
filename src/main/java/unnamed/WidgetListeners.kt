package unnamed

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.widget.BoardWidgetConfigureActivity

/** Seek bars of the configure screen: role 0 the two-tap timeout label, role 1 the font size label. */
class SeekListener(private val activity: BoardWidgetConfigureActivity, private val role: Byte) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (role.toInt()) {
            0 -> BoardWidgetConfigureActivity.updateTimeoutLabel(activity, progress)
            1 -> BoardWidgetConfigureActivity.updateFontSizeLabel(activity, progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/**
 * Radio groups of the configure screen: role 0 (confirm style) shows the timeout section only for
 * two-tap; role 1 (tile shape) is read at Save.
 */
class RadioListener(private val activity: BoardWidgetConfigureActivity, private val role: Byte) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (role.toInt()) {
            0 -> BoardWidgetConfigureActivity.updateTimeoutVisibility(activity)
        }
    }
}

/** The configure screen's colour switch (role 0); its state is read at Save. */
class CheckListener(@Suppress("UNUSED_PARAMETER") activity: BoardWidgetConfigureActivity, @Suppress("UNUSED_PARAMETER") role: Byte) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {}
}

/** Save on the configure screen: stores the settings and, once saved, closes the screen. */
class SaveClickListener(private val activity: BoardWidgetConfigureActivity, @Suppress("UNUSED_PARAMETER") role: Byte) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.saveConfiguration()
        if (activity.saved) activity.finish()
    }
}

/** Closes the screen: role 0 a tap outside the dialog, role 1 Cancel. */
class CloseClickListener(private val activity: Activity, @Suppress("UNUSED_PARAMETER") role: Byte) : View.OnClickListener {
    override fun onClick(v: View) = activity.finish()
}

/** OK on the confirm screen: speaks the widget button, then closes. */
class ConfirmClickListener(
    private val activity: Activity,
    private val appWidgetId: Int,
    private val layoutId: Long,
    private val buttonNumber: Int,
    private val app: SpeakingButtonsApp
) : View.OnClickListener {
    override fun onClick(v: View) {
        WidgetUpdater.speak(activity, appWidgetId, layoutId, buttonNumber, app.applicationScope)
        activity.finish()
    }
}

/** Consumes a click. */
class NoopClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
