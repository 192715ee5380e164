/*
 * Handles widget tap broadcasts. It checks the ids in the extras, then reads the widget's
 * confirm_style from private preferences. "single" speaks at once and "popup" opens
 * SpeakConfirmActivity. "two_tap" arms a button on the first tap and speaks on a second tap of the
 * same button within the timeout. Arming saves the button and time, redraws the widget, schedules
 * an alarm to WidgetArmClearReceiver and starts an ArmTimeoutJob in the app scope tracked per
 * widget. Unknown styles do nothing.
 */
package app.selralia.speakingbuttons.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.selralia.speakingbuttons.SpeakingButtonsApp;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import unnamed.ArmTimeoutJob;
import unnamed.ResultCallback;
import unnamed.WidgetPrefs;
import unnamed.WidgetUpdater;

public final class WidgetTapReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), "app.selralia.speakingbuttons.widget.ACTION_WIDGET_TAP")) return;

        int appWidgetId = intent.getIntExtra("extra_app_widget_id", -1);
        long layoutId = intent.getLongExtra("extra_layout_id", 0L);
        int buttonNumber = intent.getIntExtra("extra_button_number", -1);
        // Negative ids or a non-positive layout id mean a malformed tap, which is dropped.
        if (appWidgetId < 0 || layoutId <= 0 || buttonNumber < 0) return;

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("speaking_buttons_widgets", Context.MODE_PRIVATE);
        String confirmStyle = prefs.getString(WidgetPrefs.key(appWidgetId, "confirm_style"), "single");
        // A switch on a null String would throw, so null falls back to "single".
        if (confirmStyle == null) confirmStyle = "single";

        switch (confirmStyle) {
            case "two_tap":
                // The stored timeout is clamped to 500–10000 ms. Example: 200 becomes 500, 30000
                // becomes 10000, and a missing value gives 2000.
                long timeoutMs = Math.max(500L, Math.min(10000L, prefs.getLong(WidgetPrefs.key(appWidgetId, "two_tap_timeout_ms"), 2000L)));
                int armedButton = prefs.getInt(WidgetPrefs.key(appWidgetId, "armed_button"), -1);
                long armedAt = prefs.getLong(WidgetPrefs.key(appWidgetId, "armed_at"), 0L);
                // Example: timeout 2000 and button 4 armed 1500 ms ago, so a tap on 4 speaks.
                // After 2500 ms, or a tap on button 5, the tap re-arms instead.
                boolean isArmed = armedButton == buttonNumber && armedAt > 0L && (System.currentTimeMillis() - armedAt) <= timeoutMs;
                if (isArmed) {
                    speakOnTap(context, appWidgetId, layoutId, buttonNumber);
                } else {
                    // Saves the newly armed button and time, replacing any earlier arming for this
                    // widget.
                    prefs.edit().putInt(WidgetPrefs.key(appWidgetId, "armed_button"), buttonNumber)
                        .putLong(WidgetPrefs.key(appWidgetId, "armed_at"), System.currentTimeMillis())
                        .apply();
                    WidgetUpdater.update(context, appWidgetId);
                    Intent clearIntent = new Intent(context, WidgetArmClearReceiver.class);
                    clearIntent.setAction("app.selralia.speakingbuttons.widget.ACTION_WIDGET_ARM_CLEAR");
                    clearIntent.putExtra("extra_app_widget_id", appWidgetId);
                    // The request code is unique per widget id and FLAG_UPDATE_CURRENT is set, so
                    // re-arming yields a matching PendingIntent and AlarmManager.set replaces that
                    // widget's earlier alarm.
                    PendingIntent pending = PendingIntent.getBroadcast(
                            context,
                            appWidgetId * 1000,
                            clearIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP fires at wall-clock time and can wake the device.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutMs, pending);
                    WidgetPrefs prefsHelper = new WidgetPrefs(context, (byte) 20);
                    // Reads armed_at back through WidgetPrefs; apply() updates the in-memory prefs
                    // at once, so the value just written is seen.
                    long savedArmedAt = prefsHelper.prefs.getLong(WidgetPrefs.key(appWidgetId, "armed_at"), 0L);
                    if (savedArmedAt > 0L) {
                        SpeakingButtonsApp speakingButtonsApp = (SpeakingButtonsApp) context.getApplicationContext();
                        // Replace any pending timeout job of this widget with a new one.
                        ConcurrentHashMap jobs = WidgetUpdater.armTimeoutJobs;
                        Job previousJob = (Job) jobs.get(appWidgetId);
                        if (previousJob != null) {
                            previousJob.cancel(null);
                        }
                        jobs.put(appWidgetId, BuildersKt.launch(speakingButtonsApp.applicationScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                new ArmTimeoutJob(savedArmedAt, timeoutMs, prefsHelper, appWidgetId, context, null)));
                    }
                }
                break;
            case "popup":
                // NEW_TASK is needed to start an activity from a receiver context.
                Intent confirmIntent = new Intent(context, SpeakConfirmActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .putExtra("extra_app_widget_id", appWidgetId)
                        .putExtra("extra_layout_id", layoutId)
                        .putExtra("extra_button_number", buttonNumber);
                context.startActivity(confirmIntent);
                break;
            case "single":
                speakOnTap(context, appWidgetId, layoutId, buttonNumber);
                break;
            default:
                break;
        }
    }

    /**
     * goAsync keeps the broadcast alive after onReceive returns; the PendingResult is handed to
     * ResultCallback, which runs when the speak job completes.
     */
    public final void speakOnTap(Context context, int appWidgetId, long layoutId, int buttonNumber) {
        SpeakingButtonsApp speakingButtonsApp = (SpeakingButtonsApp) context.getApplicationContext();
        PendingResult pendingResult = goAsync();
        WidgetUpdater.speak(context, appWidgetId, layoutId, buttonNumber, speakingButtonsApp.applicationScope)
                .invokeOnCompletion(new ResultCallback(pendingResult, (byte) 11));
    }
}
