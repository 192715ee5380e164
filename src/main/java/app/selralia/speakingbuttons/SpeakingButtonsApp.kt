package app.selralia.speakingbuttons

import android.app.Application
import app.selralia.speakingbuttons.db.ButtonDatabase
import app.selralia.speakingbuttons.db.ButtonRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import unnamed.AppComponent
import unnamed.ThemeManager
import unnamed.TipVisitState
import unnamed.PlaybackController

class SpeakingButtonsApp : Application() {
    // No need to cancel this scope as it'll be torn down with the process
    @JvmField
    val applicationScope = CoroutineScope(SupervisorJob())

    private lateinit var database: ButtonDatabase

    // Using by lazy so the repository is only created when it's needed
    // rather than when the application starts
    val repository by lazy { ButtonRepository(database) }

    val appComponent by lazy { AppComponent(this) }

    val layoutRepository get() = appComponent.layoutRepository

    val tipVisitState = TipVisitState()

    @JvmField
    val playbackController: Lazy<PlaybackController> = lazy { PlaybackController(this) }

    /** The app's one TextSpeaker (Java: getSpeechEngine()). */
    val speechEngine: TextSpeaker by lazy { TextSpeaker(this) }

    override fun onCreate() {
        super.onCreate()
        // This must run before anything reads repository, because the lazy block reads this
        // lateinit field and throws if it is unset.
        database = ButtonDatabase.getDatabase(this, applicationScope)
        // Applies the stored theme (light when none is chosen) whatever the system night setting is.
        ThemeManager.init(this)
    }
}
