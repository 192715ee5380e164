/*
 * Handles the pin-success broadcast for a new widget. The layout id comes from the intent extra,
 * or else from PrefillLookup; if neither yields one, nothing happens. With a layout id, it calls
 * goAsync and launches a WidgetSetupCoroutine on the IO dispatcher, handing it the context, widget
 * id, layout id and pending result.
 */
package app.selralia.speakingbuttons.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import unnamed.PrefillLookup;
import unnamed.WidgetSetupCoroutine;

public final class WidgetPinSuccessReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The null check on the intent lets a null intent fall through as a non-matching action.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.selralia.speakingbuttons.widget.ACTION_WIDGET_PIN_SUCCESS")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                long fromIntent = intent.getLongExtra("extra_prefill_layout_id", 0L);
                // An extra of zero or less counts as absent.
                Long prefillId = fromIntent > 0L ? Long.valueOf(fromIntent) : null;
                if (prefillId == null) {
                    prefillId = PrefillLookup.findPrefillLayoutId(context, appWidgetId, null);
                    if (prefillId == null) {
                        return;
                    }
                }

                long layoutId = prefillId;
                // goAsync lets onReceive return while the broadcast stays active; the pending
                // result is handed to the coroutine, which holds the duty to finish it.
                BroadcastReceiver.PendingResult result = goAsync();
                // A fresh Job on the IO dispatcher keeps the setup work off the main thread and
                // independent of this receiver instance.
                CompletableJob job = JobKt.Job(null);
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO())), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new WidgetSetupCoroutine(context, appWidgetId, layoutId, result, null));
            }
        }
    }
}
