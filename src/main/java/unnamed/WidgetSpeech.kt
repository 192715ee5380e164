package unnamed

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import app.selralia.speakingbuttons.SpeakingButtonsApp
import app.selralia.speakingbuttons.widget.WidgetSpeechService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Holds audio focus while the widget speaks, so other playback ducks. */
class PlaybackController(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    @Suppress("DEPRECATION")
    fun start() {
        audioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
    }

    @Suppress("DEPRECATION")
    fun stop() {
        audioManager?.abandonAudioFocus(null)
    }
}

/** The media session's Stop asks the service to stop speaking. */
class MediaCallback(private val service: WidgetSpeechService) : MediaSession.Callback() {
    override fun onStop() {
        service.startService(Intent(service, WidgetSpeechService::class.java).setAction(ACTION_STOP_SPEECH))
    }

    companion object {
        const val ACTION_STOP_SPEECH = "app.selralia.speakingbuttons.widget.ACTION_STOP_SPEECH"
    }
}

/** startForeground with the media-playback service type (API 29 and later). */
object ForegroundServiceCompat {
    const val NOTIFICATION_ID = 41037

    @JvmStatic
    fun startForegroundApi34(service: WidgetSpeechService, notification: Notification) =
        startForegroundApi29(service, notification)

    @JvmStatic
    fun startForegroundApi29(service: WidgetSpeechService, notification: Notification) =
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
}

/**
 * Stops the service for one start, unless a later start or stop has taken a newer generation:
 * leaves the foreground, ends the media session's playing state and stops the service.
 */
class DeferredStopTask(private val generation: Int, private val service: WidgetSpeechService, private val startId: Int) {
    fun execute() {
        if (service.generation.get() != generation) return
        if (service.isForeground) {
            @Suppress("DEPRECATION")
            service.stopForeground(true)
            service.isForeground = false
        }
        service.mediaSession?.isActive = false
        service.stopSelf(startId)
    }
}

/**
 * Speaks one widget button: reads it from its board, shows it in the notification and media
 * session, speaks it with the app's TextSpeaker, waits until the speech ends, then stops the
 * service for this start.
 */
class SpeakCoroutine(
    private val service: WidgetSpeechService,
    private val generation: Int,
    private val startId: Int,
    @Suppress("UNUSED_PARAMETER") appWidgetId: Int,
    private val layoutId: Long,
    private val buttonNumber: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val app = service.application as SpeakingButtonsApp
        val button = app.layoutRepository.findById(layoutId)?.buttons?.firstOrNull { it.number == buttonNumber }
        try {
            if (button != null) service.lock.withLock {
                val engine = withContext(Dispatchers.Main) {
                    service.showForegroundNotification(button.text)
                    app.playbackController.value.start()
                    app.speechEngine.also { it.say(button.getSpeak(), button.getLocale()) }
                }
                delay(START_WAIT_MS)
                while (engine.isSpeaking()) delay(POLL_MS)
                app.playbackController.value.stop()
            }
        } finally {
            withContext(Dispatchers.Main) { DeferredStopTask(generation, service, startId).execute() }
        }
    }

    private companion object {
        const val START_WAIT_MS = 300L
        const val POLL_MS = 100L
    }
}
