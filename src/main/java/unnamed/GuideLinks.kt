package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.selralia.speakingbuttons.R

private fun Activity.openAddress(urlRes: Int) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes))))
}

/** Role 2: a guide link opens the address in the string [urlRes]. */
class ViewLinkListener(
    private val activity: Activity,
    private val urlRes: Int,
    @Suppress("UNUSED_PARAMETER") role: Byte
) : View.OnClickListener {
    override fun onClick(v: View?) = activity.openAddress(urlRes)
}

/** The guide's buttons: role 0 opens the Chrome Web Store page, role 1 the board library. */
class ButtonClickListener(private val activity: Activity, private val role: Byte) : View.OnClickListener {
    override fun onClick(v: View?) = activity.openAddress(
        if (role.toInt() == 0) R.string.chrome_web_store_url else R.string.talking_buttons_boards_url
    )
}
