/*
 * Runs the main screen: it shows saved layouts in a reorderable grid, reopens the last selected
 * layout on a fresh start, imports links and backups, and offers a tip card and an occasional
 * rating prompt. Layout data arrives through two observers that store snapshots and rebuild the
 * adapter through refreshLayoutList. updateTipCard decides whether a tip shows. It reads a
 * per-process visit state, a catalog loaded in onResume, and hold flags that dialogs, permission
 * requests and the startup reopen set and clear. onStop drops the per-visit tip state unless the
 * activity is only being recreated, and onSaveInstanceState carries it across a recreation.
 */
package app.selralia.speakingbuttons

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.imageimport.ImageBoardImportActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppTheme
import unnamed.BackupManager
import unnamed.BlockingProgressDialog
import unnamed.LayoutListAdapter
import unnamed.LayoutModel
import unnamed.LayoutTouchCallback
import unnamed.LayoutViewModel
import unnamed.ProgressMessage
import unnamed.RemoteConfig
import unnamed.StarterBoardsLoader
import unnamed.StarterBoardsState
import unnamed.ThemeManager
import unnamed.TipCatalog
import unnamed.TipItem
import unnamed.TipsStore
import unnamed.ViewModelFactory
import unnamed.WidgetPrefs
import java.util.Locale

/**
 * Main screen — shows all layouts as a draggable grid.
 */
class LayoutListActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: LayoutListAdapter
    lateinit var layoutViewModel: LayoutViewModel
    var backupManager: BackupManager? = null
    var starterBoardsLoader: StarterBoardsLoader? = null
    /**
     * Latest list from the layouts observer; refreshLayoutList filters this copy rather than
     * querying again.
     */
    var layoutsSnapshot: List<LayoutModel> = emptyList()
    /**
     * Ids from the linked-layouts observer; refreshLayoutList drops these from the grid when only
     * top-level boards are shown.
     */
    var hiddenLayoutIds: Set<Long> = emptySet()
    /**
     * Kept so onDestroy can remove this exact lambda from the shared listener list.
     */
    var remoteConfigListener: (() -> Unit)? = null
    lateinit var tipsStore: TipsStore
    lateinit var tipCard: View
    lateinit var tipTitle: TextView
    lateinit var tipMessage: TextView
    lateinit var tipLearnMore: MaterialButton
    lateinit var tipDismiss: ImageButton
    /**
     * Raw catalog JSON, kept so it can be saved in the instance state and parsed again after a
     * recreation.
     */
    var tipCatalogJson: String? = null
    var tipCatalog: List<TipItem>? = null
    /**
     * Language code the catalog belongs to; a mismatch with the current UI language makes onResume
     * load the catalog again.
     */
    var tipCatalogLang: String? = null

    // While any of these flags is set, the tip card stays hidden.
    var tipDeferUntilLeave: Boolean = false
    /**
     * Set on a fresh start after the first launch, while openLastLayout may be covering the list;
     * releaseTipHold and onStop clear it.
     */
    var tipHidden: Boolean = false
    var tipsDeferred: Boolean = false
    /**
     * True while the notification permission dialog or system request is open.
     */
    var tipsBusy: Boolean = false
    var pendingTip: Boolean = false
    /**
     * True while the rating dialog is open; onRatingClosed clears it and asks the card to show
     * again.
     */
    var ratingPromptShown: Boolean = false

    /**
     * The onDone callback waiting for the system permission result, run once and then cleared.
     */
    var pendingPermissionAction: (() -> Unit)? = null

    /**
     * The grant result is ignored: whether allowed or denied, the hold is lifted, the waiting
     * action runs once and the tip card is checked again.
     */
    val notificationLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        tipsBusy = false
        pendingPermissionAction?.invoke()
        pendingPermissionAction = null
        updateTipCard()
    }

    /**
     * Any result from a launched screen reloads the grid from the current snapshots.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        refreshLayoutList()
    }

    /**
     * A null uri means the picker was cancelled, so nothing is restored.
     */
    val restoreLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { backupManager?.restore(uri) }
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }

    /** Asks once for the notification permission on Android 13+, then runs [onDone]. */
    fun requestNotificationPermission(onDone: () -> Unit) {
        // Below API 33 no runtime permission exists, so the action runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { onDone(); return }
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) { onDone(); return }
        // The prompted flag is written on every way out of the dialog, so the explanation is shown
        // only once per install.
        if (WidgetPrefs.get(this).getBoolean("notification_permission_prompted", false)) { onDone(); return }
        // Holds the tip card hidden so it does not appear behind the dialog.
        tipsBusy = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_message)
            .setPositiveButton(R.string.notification_permission_allow) { _, _ ->
                WidgetPrefs.get(this).edit { putBoolean("notification_permission_prompted", true) }
                // Stored here because the launcher callback cannot take arguments; it runs when
                // the system result comes back.
                pendingPermissionAction = onDone
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            .setNegativeButton(R.string.notification_permission_not_now) { _, _ ->
                WidgetPrefs.get(this).edit { putBoolean("notification_permission_prompted", true) }
                tipsBusy = false
                onDone()
                updateTipCard()
            }
            .setOnCancelListener {
                // Back or an outside tap counts as declining, with the same effects as "not now".
                WidgetPrefs.get(this).edit { putBoolean("notification_permission_prompted", true) }
                tipsBusy = false
                onDone()
                updateTipCard()
            }
            .show()
    }

    /**
     * Layouts with no import source open at once. Imported ones first load their content off the
     * main thread behind the loading overlay, and open only if that succeeds.
     */
    fun openLayout(layout: LayoutModel, mode: Int, onFailed: () -> Unit) {
        if (layout.importSource == null) {
            launchFullScreen(mode, layout)
            return
        }
        val loadOverlay = findViewById<View>(R.id.loadingOverlay)
        val component = (application as SpeakingButtonsApp).appComponent
        lifecycleScope.launch {
            loadOverlay?.visibility = View.VISIBLE
            val loaded = try {
                withContext(Dispatchers.IO) { component.layoutRepository.loadContent(layout) }
                true
            } catch (e: Exception) {
                Toast.makeText(this@LayoutListActivity, getString(R.string.board_load_failed, layout.name), Toast.LENGTH_LONG).show()
                false
            }
            // The overlay is hidden before either branch, so a failure never leaves it covering
            // the list.
            loadOverlay?.visibility = View.GONE
            if (loaded) launchFullScreen(mode, layout) else onFailed()
        }
    }

    fun refreshLayoutList() {
        // Mode 0 is MODE_PRIVATE; the setting is read on each call, so a change made on another
        // screen shows after the next refresh.
        val showOnlyTopLevel = applicationContext.getSharedPreferences("speaking_buttons_board_ui", 0)
            .getBoolean("show_only_top_level_boards", false)
        val filtered = if (showOnlyTopLevel) {
            // Keeps a layout if it is top-level or not linked. Example: a non-top-level layout
            // with id 5 is dropped when 5 is in hiddenLayoutIds, but kept when it is not.
            layoutsSnapshot.filter { it.isTopLevel || !hiddenLayoutIds.contains(it.id) }
        } else {
            layoutsSnapshot
        }
        // The selection is read again from preferences, so a deletion or a selection made
        // elsewhere is reflected in the highlight.
        val selectedId = selectedLayoutId()
        val items = adapter.items
        // The adapter's own list is replaced in place and fully redrawn, so drag order and item
        // contents come only from the latest snapshots.
        items.clear()
        items.addAll(filtered)
        adapter.selectedLayoutId = selectedId
        adapter.notifyDataSetChanged()
    }

    /** Shows a blocking progress dialog while [block] runs on the IO dispatcher. */
    suspend fun runWithProgress(message: ProgressMessage, block: suspend (BlockingProgressDialog) -> Unit) {
        val progress = BlockingProgressDialog(this, message)
        // Started on the caller's thread before switching to IO, so this must be called from the
        // main thread.
        progress.start()
        try {
            withContext(Dispatchers.IO) { block(progress) }
        } finally {
            // In finally, so the dialog closes even when the block throws or the coroutine is
            // cancelled.
            progress.finish()
        }
    }

    fun saveStarterBoardsState(state: StarterBoardsState, failedUrls: List<String>) {
        WidgetPrefs.get(this).edit {
            putString("starter_boards_state", state.name)
            // Stored comma-joined: ["a", "b"] becomes "a,b", and an empty list becomes an empty
            // string.
            putString("starter_boards_failed_urls", failedUrls.joinToString(","))
        }
    }

    /**
     * Shows the card only when tips are not turned off, the first launch is complete, no hold flag
     * is set, the activity is at least started and the loading overlay is not visible; every other
     * path hides it.
     */
    fun updateTipCard() {
        // Calls can arrive from dialog or permission callbacks before onCreate has found the
        // views.
        if (!::tipCard.isInitialized) return
        if (!tipsStore.prefs.getBoolean("tips_dismiss_all", false)
            && WidgetPrefs.get(this).getBoolean("first_launch_completed", false)
            && !tipDeferUntilLeave && !tipHidden && !tipsDeferred && !tipsBusy && !pendingTip && !ratingPromptShown
            && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            val overlay = findViewById<View>(R.id.loadingOverlay)
            // A missing overlay view counts as not visible.
            if (overlay == null || overlay.visibility != View.VISIBLE) {
                var catalog = tipCatalog
                // No catalog has been loaded yet for this visit, so no tip can be picked.
                if (catalog == null) {
                    tipCard.visibility = View.GONE
                    return
                }
                val visitState = (application as SpeakingButtonsApp).tipVisitState
                var tip: TipItem? = null
                // A tip dismissed during this visit keeps the card hidden until the visit state is
                // reset.
                if (!visitState.dismissed) {
                    // Keep showing the same tip for the rest of this visit.
                    val currentId = visitState.currentTipId
                    if (currentId != null) {
                        tip = catalog.firstOrNull { it.id == currentId }
                    }
                    // A new tip is picked only when the stored tip is gone from the catalog (after
                    // a language change, say) or one was requested; with neither, no tip shows.
                    if (tip == null && (visitState.currentTipId != null || visitState.newTipRequested)) {
                        if (catalog.isNotEmpty()) {
                            // Avoid repeating the last shown tip when another one is available.
                            val lastShownId = tipsStore.prefs.getString("tips_last_shown_id", null)
                            // Example: catalog t1, t2, t3 with t2 shown last picks from t1 and t3.
                            // A one-tip catalog keeps showing that tip.
                            if (catalog.size > 1 && lastShownId != null) {
                                val others = catalog.filter { it.id != lastShownId }
                                if (others.isNotEmpty()) {
                                    catalog = others
                                }
                            }
                            tip = catalog.random()
                        }
                    }
                }
                if (tip == null) {
                    tipCard.visibility = View.GONE
                    return
                }
                val tipId = tip.id
                tipTitle.text = tip.title
                tipMessage.text = tip.message
                val url = tip.url
                if (url != null) {
                    val host = Uri.parse(url).host
                    // Matched case-insensitively against a fixed set of video hosts: the
                    // short-link host, the bare domain and any subdomain of it. Any other host, or
                    // a URL with no host, gets the plain link label and icon.
                    val isVideo = if (host != null) {
                        val lowerHost = host.lowercase(Locale.ROOT)
                        lowerHost == "youtu.be" || lowerHost == "youtube.com" || lowerHost.endsWith(".youtube.com")
                    } else {
                        false
                    }
                    tipLearnMore.setText(if (isVideo) R.string.tip_watch_video else R.string.tip_learn_more)
                    tipLearnMore.setIconResource(if (isVideo) R.drawable.ic_tip_video else R.drawable.ic_tip_open_link)
                    tipLearnMore.visibility = View.VISIBLE
                    tipLearnMore.setOnClickListener {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                } else {
                    tipLearnMore.visibility = View.GONE
                    // Cleared so a link from an earlier tip cannot be opened from a tip without
                    // one.
                    tipLearnMore.setOnClickListener(null)
                }
                tipDismiss.setOnClickListener {
                    (application as SpeakingButtonsApp).tipVisitState.dismissed = true
                    updateTipCard()
                }
                val state = (application as SpeakingButtonsApp).tipVisitState
                // Pinning the id makes later calls in this visit show the same tip, and saving it
                // as last shown keeps the next visit from repeating it when others exist.
                state.currentTipId = tipId
                state.newTipRequested = false
                tipsStore.prefs.edit { putString("tips_last_shown_id", tipId) }
                tipCard.visibility = View.VISIBLE
                return
            }
        }
        tipCard.visibility = View.GONE
    }

    /**
     * FullscreenActivity reads the layout id and the mode from these extras.
     */
    fun launchFullScreen(mode: Int, layout: LayoutModel) {
        val intent = Intent(this, FullscreenActivity::class.java)
        intent.putExtra("layout_id", layout.id)
        intent.putExtra("KEY_CURRENT_MODE", mode)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_list)
        if (savedInstanceState != null) {
            // Restored before the views are found, so the first updateTipCard after a recreation
            // sees the same hold and catalog.
            tipDeferUntilLeave = savedInstanceState.getBoolean("tip_defer_until_leave")
            tipCatalogLang = savedInstanceState.getString("tip_visit_catalog_lang")
            // A catalog saved in another UI language is dropped; onResume then loads one for the
            // current language.
            if (tipCatalogLang == getString(R.string.ui_language_code)) {
                val json = savedInstanceState.getString("tip_visit_catalog_json")
                tipCatalogJson = json
                tipCatalog = if (json != null) TipCatalog.parse(json) else null
            }
        }
        tipsStore = TipsStore(this)
        tipCard = findViewById(R.id.tipCard)
        tipTitle = findViewById(R.id.tipTitle)
        tipMessage = findViewById(R.id.tipMessage)
        tipLearnMore = findViewById(R.id.tipLearnMore)
        tipDismiss = findViewById(R.id.tipDismiss)
        findViewById<MaterialButton>(R.id.tipTurnOff).setOnClickListener {
            // Turning tips off is stored for good and read on every updateTipCard.
            tipsStore.prefs.edit { putBoolean("tips_dismiss_all", true) }
            updateTipCard()
        }
        // Only the buttons inside the card react to taps.
        tipCard.isClickable = false
        tipCard.isFocusable = false
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.layouts)
        recyclerView = findViewById(R.id.recyclerViewLayouts)
        // Two columns in landscape, one in portrait.
        val spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
        recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        adapter = LayoutListAdapter(
            this,
            selectedLayoutId(),
            { layout, mode -> openLayout(layout, mode) { } },
            { layout -> clearSelectionIfDeleted(layout.id, false, emptyList()) }
        )
        recyclerView.adapter = adapter
        val touchCallback = LayoutTouchCallback(
            adapter,
            { true },
            { layoutViewModel.saveOrder(adapter.items.toList()) }
        )
        ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView)

        val component = (application as SpeakingButtonsApp).appComponent
        layoutViewModel = ViewModelProvider(this, ViewModelFactory(component, 1))[LayoutViewModel::class.java]
        backupManager = BackupManager((application as SpeakingButtonsApp).appComponent, this)

        val data = intent?.data
        // A recreated activity (after a rotation, say) gets the same intent again: its link was
        // imported already.
        if (data != null && savedInstanceState == null) {
            // Clears the link from the activity's intent once it has been handed to the import.
            setIntent(Intent())
            handleUri(data)
        }

        // Both observers store their half and rebuild; whichever arrives first renders with the
        // other's current value, at first an empty list or set.
        layoutViewModel.layouts.observe(this) { layouts ->
            layoutsSnapshot = layouts
            refreshLayoutList()
        }
        layoutViewModel.linkedLayoutIds.observe(this) { ids ->
            hiddenLayoutIds = ids
            refreshLayoutList()
        }

        val fab = findViewById<ExtendedFloatingActionButton>(R.id.fabAddLayout)
        fab.isExtended = false
        // Local state: the first tap only extends the button to show its label, and the second
        // opens a new fullscreen board with no layout id. A recreation starts collapsed again.
        var fabExpanded = false
        fab.setOnClickListener {
            if (!fabExpanded) {
                fabExpanded = true
                fab.extend()
            } else {
                startActivity(Intent(this, FullscreenActivity::class.java))
            }
        }

        // After the first launch the card is held back while openLastLayout runs. A failed or
        // empty reopen releases it, and otherwise onStop clears the hold. A recreated activity
        // (after a rotation, say) stays on the list.
        if (WidgetPrefs.get(this).getBoolean("first_launch_completed", false)) {
            tipHidden = savedInstanceState == null
        } else recyclerView.post { WidgetPrefs.get(this).edit { putBoolean("first_launch_completed", true) } }
        // Only on a fresh start, so a rotation does not reopen the last board over the list.
        if (savedInstanceState == null) lifecycleScope.launch { openLastLayout() }

        // Ask for a rating once the app has been installed for more than 10 days,
        // at most every 3 days, until the user answers.
        val firstInstallTime = packageManager.getPackageInfo(packageName, 0).firstInstallTime
        // Whole days, by integer division: 10.9 days since install gives 10 and does not pass; 11
        // days does.
        val installedLongEnough = (System.currentTimeMillis() - firstInstallTime) / 86400000L > 10L
        // True by default; answering OK or "No thanks" sets it to false, and that stops the prompt
        // for good.
        val mayAskRating = WidgetPrefs.get(this).getBoolean("key_do_not_ask_rating", true)
        val askedLongAgo = System.currentTimeMillis() -
            WidgetPrefs.get(this).getLong("key_date_of_rating_request", 0L) > 259200000L
        if (installedLongEnough && mayAskRating && askedLongAgo) {
            // Keeps the card hidden for the rest of this visit, until onStop on a real leave.
            tipDeferUntilLeave = true
            ratingPromptShown = true
            val onRatingClosed: () -> Unit = {
                ratingPromptShown = false
                updateTipCard()
            }
            val ratingView = layoutInflater.inflate(R.layout.dialog_rating, null)
            val builder = AlertDialog.Builder(this)
            builder.setView(ratingView)
            val ratingBar = ratingView.findViewById<RatingBar>(R.id.ratingBar)
            var ratingHandled = false
            // The flag stops the dismiss listener from calling onRatingClosed a second time after
            // this button has already called it.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                ratingHandled = true
                WidgetPrefs.get(this).edit { putBoolean("key_do_not_ask_rating", false) }
                // Only ratings of four stars or more open the store listing; any rating from OK
                // stops future prompts.
                if (ratingBar.rating >= 4f) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                onRatingClosed()
            }
            // The delay is saved again at the moment of the tap; onRatingClosed runs from the
            // dismiss listener.
            builder.setNeutralButton(R.string.ask_me_later) { _, _ ->
                WidgetPrefs.get(this).edit { putLong("key_date_of_rating_request", System.currentTimeMillis()) }
            }
            builder.setNegativeButton(R.string.no_thanks) { _, _ ->
                WidgetPrefs.get(this).edit { putBoolean("key_do_not_ask_rating", false) }
            }
            val dialog: Dialog = builder.create()
            dialog.setOnDismissListener {
                if (!ratingHandled) onRatingClosed()
            }
            // Stored on showing, so a dialog closed with back or by a rotation waits three days too.
            WidgetPrefs.get(this).edit { putLong("key_date_of_rating_request", System.currentTimeMillis()) }
            dialog.show()
        }

        // When the shared listeners fire and this visit has no tips, the catalog fields are
        // cleared so the next onResume loads it again with fresh remote values. A non-empty
        // catalog is kept for the rest of the visit.
        val listener: () -> Unit = {
            runOnUiThread {
                if (tipCatalog.isNullOrEmpty()) {
                    tipCatalogJson = null
                    tipCatalog = null
                    tipCatalogLang = null
                }
            }
        }
        remoteConfigListener = listener
        RemoteConfig.listeners.add(listener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_activity, menu)
        return true
    }

    override fun onDestroy() {
        val listener = remoteConfigListener
        if (listener != null) {
            // Removed here because the shared list would otherwise keep referring to this
            // destroyed activity.
            RemoteConfig.listeners.remove(listener)
        }
        remoteConfigListener = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of getIntent see this link.
        setIntent(intent)
        val data = intent.data
        if (data != null) {
            handleUri(data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_find_buttons -> startActivity(Intent(this, FindButtonsActivity::class.java))
            R.id.action_app_settings -> startActivity(Intent(this, AppSettingsActivity::class.java))
            R.id.tts_settings -> {
                val intent = Intent()
                // Opens the system text-to-speech settings screen by its action name.
                intent.action = "com.android.settings.TTS_SETTINGS"
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.action_theme -> {
                val themes = AppTheme.entries.toTypedArray()
                val labels = themes.map { getString(it.labelRes) }.toTypedArray()
                // If the current theme is not among the entries, indexOf gives -1 and no item
                // starts checked.
                val checked = themes.indexOf(ThemeManager.currentTheme.value)
                AlertDialog.Builder(this)
                    .setTitle(R.string.choose_theme)
                    .setSingleChoiceItems(labels, checked) { dialog, which ->
                        ThemeManager.setTheme(themes[which])
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            R.id.action_user_guide -> startActivity(Intent(this, UserGuideActivity::class.java))
            R.id.action_image_board -> startActivity(Intent(this, ImageBoardImportActivity::class.java))
            R.id.action_about_app -> {
                val view = layoutInflater.inflate(R.layout.dialog_about_app, null)
                val builder = AlertDialog.Builder(this)
                builder.setView(view)
                view.findViewById<TextView>(R.id.verTextView)?.text = "4.10"
                builder.setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                view.findViewById<Button>(R.id.ppTextView).setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                view.findViewById<ImageView>(R.id.imageAppIcon)?.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                view.findViewById<Button>(R.id.improveTextView)?.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.feedback_url))))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                view.findViewById<TextView>(R.id.devTextView)?.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_url))))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                view.findViewById<Button>(R.id.userGuideButton)?.setOnClickListener {
                    startActivity(Intent(this, UserGuideActivity::class.java))
                }
                view.findViewById<TextView>(R.id.obfTextView)?.text =
                    getString(R.string.obf_support, getString(R.string.obf_url))
                val chromeButton = view.findViewById<Button>(R.id.chromeExtensionButton)
                // The label depends on whether the device reports this system feature.
                val isChromeOs = packageManager.hasSystemFeature("org.chromium.arc")
                chromeButton?.text = getString(
                    if (isChromeOs) R.string.get_chrome_ext else R.string.also_available_for_chrome
                )
                chromeButton?.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.chrome_extension_url))))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                val donateButton = view.findViewById<Button>(R.id.donateButton)
                var donateUrl = ""
                try {
                    // Any error while reading the remote value leaves the URL empty, and that
                    // hides the button.
                    donateUrl = FirebaseRemoteConfig.getInstance().getString("donate_url").trim()
                } catch (e: Exception) {
                }
                if (donateUrl.isNotEmpty()) {
                    if (donateButton != null) {
                        donateButton.visibility = View.VISIBLE
                        donateButton.setOnClickListener {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(donateUrl)))
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    }
                } else if (donateButton != null) {
                    donateButton.visibility = View.GONE
                }
                builder.create().show()
            }
            R.id.action_backup -> lifecycleScope.launch { backupManager?.backup() }
            // The last type accepts any file, so backups the picker does not tag as JSON or zip
            // can still be chosen.
            R.id.action_restore -> restoreLauncher.launch(arrayOf("application/json", "application/zip", "*/*"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up setting and selection changes made on screens opened from this
        // one.
        refreshLayoutList()
        val currentLang = getString(R.string.ui_language_code)
        // A change of UI language drops the catalog so it is rebuilt for the new language below.
        if (tipCatalogLang != currentLang) {
            tipCatalogJson = null
            tipCatalog = null
            tipCatalogLang = null
        }
        val json = tipCatalogJson
        if (json != null) {
            // After a recreation the JSON may be present with the parsed list missing; unparseable
            // JSON gives an empty catalog rather than null.
            if (tipCatalog == null) {
                tipCatalog = TipCatalog.parse(json) ?: emptyList()
                tipCatalogLang = currentLang
            }
        } else {
            val store = tipsStore
            var remoteJson = ""
            try {
                remoteJson = FirebaseRemoteConfig.getInstance().getString("tips_$currentLang")
            } catch (e: Exception) {
            }
            val defaultJson = store.defaultCatalogJson
            val prefs = store.prefs
            val cacheKey = "tips_catalog_json_$currentLang"
            val remoteTips = TipCatalog.parse(remoteJson)
            // Valid remote catalog wins and is cached; a blank one means no tips;
            // otherwise fall back to the cached catalog, then to the built-in English one.
            val loaded: Pair<String, List<TipItem>> = if (remoteTips != null) {
                prefs.edit { putString(cacheKey, remoteJson) }
                Pair(remoteJson, remoteTips)
            } else if (remoteJson.isBlank()) {
                // A blank remote value yields an empty catalog, so no tips show, and the cache is
                // not consulted.
                Pair("", emptyList())
            } else {
                val cachedJson = prefs.getString(cacheKey, null)
                val cachedTips = TipCatalog.parse(cachedJson)
                if (cachedJson != null && cachedTips != null) {
                    Pair(cachedJson, cachedTips)
                } else if (currentLang == "en") {
                    Pair(defaultJson, TipCatalog.parse(defaultJson) ?: emptyList())
                } else {
                    Pair("", emptyList())
                }
            }
            tipCatalogJson = loaded.first
            tipCatalog = loaded.second
            tipCatalogLang = currentLang
        }
        updateTipCard()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("tip_defer_until_leave", tipDeferUntilLeave)
        // Saved only when present; onCreate restores the catalog only if the saved language still
        // matches.
        tipCatalogJson?.let { outState.putString("tip_visit_catalog_json", it) }
        tipCatalogLang?.let { outState.putString("tip_visit_catalog_lang", it) }
    }

    override fun onStop() {
        // A recreation keeps the visit state; a real leave resets it, so the next return reloads
        // the catalog and lifts the rating and startup holds.
        if (!isChangingConfigurations) {
            tipDeferUntilLeave = false
            tipCatalogJson = null
            tipCatalog = null
            tipCatalogLang = null
            tipHidden = false
        }
        super.onStop()
    }

    /** Reopens the last selected layout, if it still exists. */
    suspend fun openLastLayout() {
        // Each early return, and a failed load, lifts the startup hold on the tip card; a
        // successful open leaves it until onStop.
        val selectedId = selectedLayoutId()
        if (selectedId == null) {
            releaseTipHold()
            return
        }
        val layout = layoutViewModel.repository.findById(selectedId)
        if (layout == null) {
            releaseTipHold()
            return
        }
        // Opens in mode 1, the same value the launch extra passes to FullscreenActivity.
        openLayout(layout, 1) { releaseTipHold() }
    }

    /** Forgets the selected layout when it is among the deleted ones. */
    fun clearSelectionIfDeleted(layoutId: Long, includeChildren: Boolean, children: List<LayoutModel>) {
        val selectedId = selectedLayoutId() ?: return
        // Example: deleting 7 with children 8 and 9 while 9 is selected clears the selection only
        // when includeChildren is true.
        val deletedIds: Set<Long> = if (includeChildren) {
            children.map { it.id }.toSet() + layoutId
        } else {
            setOf(layoutId)
        }
        if (deletedIds.contains(selectedId)) {
            // Clears both the stored id and the adapter's highlight; the grid redraws on the next
            // refresh.
            WidgetPrefs.get(this).edit { remove("selected_layout_id") }
            adapter.selectedLayoutId = null
        }
    }

    fun releaseTipHold() {
        tipHidden = false
        // When not started, the card is left alone; onResume calls updateTipCard anyway.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            updateTipCard()
        }
    }

    fun selectedLayoutId(): Long? {
        val id = WidgetPrefs.get(this).getLong("selected_layout_id", -1L)
        // -1 is the stored value for no selection.
        if (id == -1L) {
            return null
        }
        return id
    }

    fun handleUri(uri: Uri) {
        // The import runs in the activity's lifecycle scope and is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch {
            backupManager?.importFromLink(uri)
        }
    }
}
