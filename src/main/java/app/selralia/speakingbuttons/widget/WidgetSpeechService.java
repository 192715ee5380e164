/*
 * Runs speech for a home-screen widget tap as a foreground service. Each start command either
 * stops speech (the stop action) or reads a widget id, layout id and button number from the
 * intent, posts a silent foreground notification with a Stop action plus a media session, and
 * launches a SpeakCoroutine on the IO scope. The generation counter is bumped on every stop,
 * invalid request and new request, and the value at that moment is passed to DeferredStopTask or
 * SpeakCoroutine. Stop and invalid requests both end in a DeferredStopTask run on the main thread.
 * onDestroy cancels the work and releases the media session.
 */
package app.selralia.speakingbuttons.widget;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.selralia.speakingbuttons.R;
import app.selralia.speakingbuttons.SpeakingButtonsApp;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import unnamed.DeferredStopTask;
import unnamed.ForegroundServiceCompat;
import unnamed.MediaCallback;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.PlaybackController;
import unnamed.SpeakCoroutine;

public final class WidgetSpeechService extends Service {

    /**
     * Shared by all instances; stop tasks are posted through it when onStartCommand runs off the
     * main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope; the whole scope is
     * cancelled in onDestroy.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));

    public final Mutex lock = MutexKt.Mutex(false);
    /**
     * Job of the current speech request, replaced by each new request and cancelled and cleared on
     * stop or invalid input.
     */
    public Job speechJobHandle;
    /**
     * Read right after each increment, so every stop task or speech coroutine carries the
     * generation current when it was created.
     */
    public final AtomicInteger generation = new AtomicInteger(0);

    /**
     * Set once startForeground has been called and not reset in this class.
     */
    public boolean isForeground = false;
    /**
     * Created on first use by updateMediaSession, then reused by later requests until onDestroy
     * releases it.
     */
    public MediaSession mediaSession;

    /**
     * Only started, never bound, so null is returned.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onDestroy() {
        if (speechJobHandle != null) speechJobHandle.cancel(null);
        // Cancelling the scope also stops any other coroutine launched in it, not just the tracked
        // speech job.
        CoroutineScopeKt.cancel(scope, null);

        if (mediaSession != null) {
            // Errors while releasing are swallowed so that the field is cleared and
            // super.onDestroy still runs.
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {}
        }

        mediaSession = null;
        super.onDestroy();
    }

    /**
     * Creates the channel only when it does not exist yet, so repeated calls are cheap. Low
     * importance with no sound and no vibration keeps the notification silent.
     */
    public final void ensureNotificationChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        if (nm.getNotificationChannel("widget_speech") == null) {
            CharSequence name = getString(R.string.widget_speech_channel_name);

            NotificationChannel channel = new NotificationChannel(
                    "widget_speech",
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setSound(null, null);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * A null name falls back to the default notification title. The playback state is always
     * STATE_PLAYING with only ACTION_STOP offered, an unknown position and speed 1.0.
     */
    public final void updateMediaSession(String speakingName) {
        String title = speakingName != null
                ? speakingName
                : getString(R.string.widget_speech_notification_title);
        MediaSession newSession = mediaSession;
        if (newSession == null) {
            newSession = new MediaSession(this, "SpeakingButtonsWidget");
            newSession.setCallback(new MediaCallback(this));
            newSession.setActive(true);
            mediaSession = newSession;
        }
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name))
                .build();
        newSession.setMetadata(metadata);
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build();
        newSession.setPlaybackState(playbackState);
    }

    public final void showForegroundNotification(String speakingName) {
        ensureNotificationChannel();
        String defaultTitle = getString(R.string.widget_speech_notification_title);
        Intent stopIntent = new Intent(this, WidgetSpeechService.class);
        stopIntent.setAction("app.selralia.speakingbuttons.widget.ACTION_STOP_SPEECH");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent,
        // which routes the Stop button back into onStartCommand.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this, "widget_speech");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(defaultTitle);
        // The title is always the default title; the text shows the spoken name, or the default
        // title when it is null.
        builder.contentText = NotificationBuilder.limitCharSequenceLength(speakingName != null ? speakingName : defaultTitle);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.category = Notification.CATEGORY_SERVICE;
        builder.localOnly = true;
        builder.actions.add(new NotificationAction(0, stopPendingIntent, getString(R.string.widget_speech_notification_stop)));
        Notification notification = builder.build();

        // startForeground takes a different path per API level, each with the same notification id.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundServiceCompat.startForegroundApi34(this, notification);
        } else if (Build.VERSION.SDK_INT >= 29) {
            ForegroundServiceCompat.startForegroundApi29(this, notification);
        } else {
            startForeground(ForegroundServiceCompat.NOTIFICATION_ID, notification);
        }
        isForeground = true;
        updateMediaSession(speakingName);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stop path: the generation is bumped and the job cancelled first, then app playback and
        // the speech engine are stopped, but only when the application is a SpeakingButtonsApp.
        if (Objects.equals(intent != null ? intent.getAction() : null, "app.selralia.speakingbuttons.widget.ACTION_STOP_SPEECH")) {
            generation.incrementAndGet();
            if (speechJobHandle != null) speechJobHandle.cancel(null);
            speechJobHandle = null;
            Application application = getApplication();
            if (application instanceof SpeakingButtonsApp) {
                SpeakingButtonsApp app = (SpeakingButtonsApp) application;
                ((PlaybackController) app.playbackController.getValue()).stop();
                app.getSpeechEngine().stopSpeaking();
            }
            int myGeneration = generation.get();
            DeferredStopTask stopTask = new DeferredStopTask(myGeneration, this, startId);
            // The stop task always runs on the main thread, either directly or through
            // mainHandler.
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                stopTask.execute();
            } else {
                mainHandler.post(() -> stopTask.execute());
            }
            return START_NOT_STICKY;
        }

        // A null intent yields sentinel values that fail the check below.
        int appWidgetId = intent != null ? intent.getIntExtra("extra_app_widget_id", -1) : -1;
        long layoutId = intent != null ? intent.getLongExtra("extra_layout_id", 0L) : 0L;
        int buttonNumber = intent != null ? intent.getIntExtra("extra_button_number", -1) : -1;

        // showForegroundNotification also calls ensureNotificationChannel, and the notification is
        // posted even before the request is validated.
        ensureNotificationChannel();
        showForegroundNotification(null);

        // Example: widget 3, layout 0, button 2 fails on layoutId <= 0, so the service stops
        // without speaking.
        if (appWidgetId < 0 || layoutId <= 0 || buttonNumber < 0) {
            generation.incrementAndGet();
            if (speechJobHandle != null) speechJobHandle.cancel(null);
            speechJobHandle = null;
            int myGeneration = generation.get();
            DeferredStopTask stopTask = new DeferredStopTask(myGeneration, this, startId);
            if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                stopTask.execute();
            } else {
                mainHandler.post(() -> stopTask.execute());
            }
            return START_NOT_STICKY;
        }

        int myGeneration = generation.incrementAndGet();
        if (speechJobHandle != null) speechJobHandle.cancel(null);
        // The previous job is cancelled before the new one starts, so each service holds at most
        // one tracked speech job.
        speechJobHandle = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SpeakCoroutine(this, myGeneration, startId, appWidgetId, layoutId, buttonNumber, null));

        return START_NOT_STICKY;
    }
}
