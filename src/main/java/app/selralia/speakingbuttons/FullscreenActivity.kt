/*
 * Hosts the board fragment and hides or shows the action bar and system bars. onResume swaps in a
 * new fragment chosen from the layout_id extra and the saved button count, then marks the bars
 * visible and schedules a hide. Taps on the content toggle the bars. Each show and hide runs in
 * two steps through mHideHandler, 300 ms apart, and each step cancels the opposite pending one. A
 * coroutine started in onCreate makes one more hide attempt 6 s after creation.
 */
package app.selralia.speakingbuttons

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.WidgetPrefs

/**
 * Full-screen activity showing the speaking buttons; the system UI hides itself automatically.
 */

class FullscreenActivity : AppCompatActivity() {

    companion object {
        private const val UI_ANIMATION_DELAY = 300L
        /**
         * Used by the coroutine in onCreate: hideUI runs once 6000 ms after creation, and the
         * coroutine belongs to lifecycleScope, so it ends with the activity.
         */
        private const val HIDE_MENU_AFTER_START = 6000L

        /**
         * Whether to autoHide after startup.
         */
        private const val AUTO_HIDE = true

        /**
         * Delay before auto-hide in milliseconds, if auto-hide is enabled.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 4000L

    }

    /**
     * True while the bars are meant to be shown; hideUI and showUI return early when it already
     * holds the wanted value, and setDutyButtonsState sets it directly.
     */
    private var isVisibleUI = false
    private var numberOfButtonsOnScreen: Int = 6

    /** The board to show (extra `layout_id`); 0 shows the buttons of the settings. */
    private val layoutId by lazy { intent.getLongExtra("layout_id", 0L) }

    /**
     * Each delayed show or hide step is posted to this main-thread handler, so removeCallbacks can
     * cancel whichever one is pending.
     */
    private val mHideHandler = Handler(Looper.getMainLooper())

    /**
     * On API 30 and up the status and navigation bars are hidden through the insets controller and
     * come back briefly on a swipe; older versions use the sticky immersive flags. Both ways lay
     * the content out behind the bars.
     */
    @Suppress("InlinedApi")
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Brings the bars back but keeps the content laid out behind them, on both API paths.
     */
    @Suppress("InlinedApi")
    private fun showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    /**
     * Second steps of hideUI and showUI, posted UI_ANIMATION_DELAY after the first step.
     */
    private val mHidePart2Runnable = Runnable { hideSystemUI() }
    private val mShowPart2Runnable = Runnable { supportActionBar?.show() }
    private val mHideRunnable = Runnable {
        hideUI()
    }

    /**
     * Called from taps on fullscreenContent, whose listener is set in onPostResume.
     */
    private fun toggle() {
        if (isVisibleUI) {
            hideUI()
        } else {
            showUI()
        }
    }

    /**
     * The action bar hides at once and the system bars follow after UI_ANIMATION_DELAY (300 ms). A
     * pending action-bar show is cancelled, so a quick hide after a show leaves it hidden. While
     * "always show board bar" is on, nothing hides.
     */
    private fun hideUI() {
        if(!isVisibleUI || getSharedPreferences("speaking_buttons_board_ui", MODE_PRIVATE)
                .getBoolean("always_show_board_bar", false)) return

        supportActionBar?.hide()
        isVisibleUI = false
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY)
    }

    /**
     * Mirror of hideUI: the system bars come back at once and the action bar 300 ms later, and a
     * pending system-bar hide is cancelled.
     */
    private fun showUI() {
        if (isVisibleUI) return

        showSystemUI()
        isVisibleUI = true
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY)
    }

    /**
     * Any pending mHideRunnable is removed first, so repeated calls restart the countdown and at
     * most one mHideRunnable is queued.
     */
    private fun delayedHide(delayMillis: Long) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_full_screen)
        // A board opened from the boards list is remembered, so the list reopens it at the next start.
        if (layoutId > 0) WidgetPrefs.get(this).edit { putLong("selected_layout_id", layoutId) }
        lifecycleScope.launch {
            delay(HIDE_MENU_AFTER_START)
            hideUI()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // hideUI returns at once while isVisibleUI is false; if onResume runs before this fires,
        // its delayedHide replaces this post, since both use mHideRunnable.
        delayedHide(100)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so a changed count shows on the next resume; the fragment is
        // replaced even when nothing changed.
        numberOfButtonsOnScreen = SpeakButtonSettings.getNumberOfButtons(this)
        replaceFragment(numberOfButtonsOnScreen)
        setDutyButtonsState()
    }

    private fun replaceFragment(buttonsOnScreen: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // A board id takes priority over the count. Otherwise more than 6 buttons uses
        // MultiButtonFragment, and up to 6 uses ButtonsFragment in mode 1, speak on tap. For
        // example, 8 gives MultiButtonFragment, and 5 gives ButtonsFragment with four cards.
        when {
            layoutId > 0 -> transaction.replace(R.id.buttonsFragment, MultiButtonFragment().newInstance(1, layoutId))
            buttonsOnScreen > 6 -> {
                val multiScreenFragment = MultiButtonFragment().newInstance(1)
                transaction.replace(R.id.buttonsFragment, multiScreenFragment)
            }
            else -> {
                val buttonsFragment = ButtonsFragment().newInstance(buttonsOnScreen, 1)
                transaction.replace(R.id.buttonsFragment, buttonsFragment)
            }
        }
        transaction.commit()
    }

    /**
     * Marks the bars visible without showing them, so the hide queued for 4000 ms later gets past
     * hideUI's guard.
     */
    private fun setDutyButtonsState() {
        isVisibleUI = true
        delayedHide(AUTO_HIDE_DELAY_MILLIS)
    }

    override fun onPostResume() {
        super.onPostResume()

        // Set on every resume; each call replaces the previous listener.
        findViewById<View>(R.id.fullscreenContent).setOnClickListener { toggle() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; any other item goes to the superclass.
        when (item.itemId) {
            R.id.action_about_app -> { showAboutDialog() }
            R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)) }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showAboutDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_about_app, null)
        val aDialogBuilder = AlertDialog.Builder(this)
        aDialogBuilder.setView(dialogView)
        val version = dialogView.findViewById<TextView>(R.id.tv_version)
        val okButton = this.getString(R.string.ok)
        version?.text = "1.9"
        aDialogBuilder.setPositiveButton(okButton) { _, _ ->
        }

        // ppTextView must exist in dialog_about_app, while tv_version and imageAppIcon are reached
        // with safe calls and may be absent; the links open as ACTION_VIEW intents.
        dialogView.findViewById<TextView>(R.id.ppTextView).setOnClickListener {
            val url = this.getString(R.string.privacy_policy_link)
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(i)
        }
        dialogView.findViewById<ImageView>(R.id.imageAppIcon)?.setOnClickListener {
            goToGooglePlay()
        }
        val alertDialog = aDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Opens the store URL from resources in whichever app handles it.
     */
    private fun goToGooglePlay() {
        val storeLink = Uri.parse(this.getString(R.string.google_play_url))
        val i = Intent(Intent.ACTION_VIEW, storeLink)
        startActivity(i)
    }

}
