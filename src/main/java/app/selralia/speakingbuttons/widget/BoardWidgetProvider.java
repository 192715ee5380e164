/*
 * Provides the board widget's system callbacks. Deleting widgets removes every stored key that
 * carries each deleted widget's prefix. Updates re-render each widget with its current options.
 * When options change, a widget with a saved layout is handled by a ProviderCoroutine on the IO
 * dispatcher; a widget without one is rendered directly with the new options.
 */
package app.selralia.speakingbuttons.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.selralia.speakingbuttons.SpeakingButtonsApp;

import java.util.ArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import unnamed.ProviderCoroutine;
import unnamed.WidgetPrefs;
import unnamed.WidgetRenderer;

public final class BoardWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("speaking_buttons_widgets", Context.MODE_PRIVATE);
        // Each deleted widget gets its own editor and apply.
        for (int appWidgetId : appWidgetIds) {
            // All settings of a widget share the prefix "w<id>."
            String prefix = "w" + appWidgetId + '.';
            SharedPreferences.Editor editor = preferences.edit();
            ArrayList<String> matchingKeys = new ArrayList<>();

            for (String key : preferences.getAll().keySet()) {
                // Matching is case-sensitive, since ignoreCase is false.
                if (StringsKt.startsWith(key, prefix, false)) {
                    matchingKeys.add(key);
                }
            }

            int size = matchingKeys.size();
            for (int j = 0; j < size; j++) {
                editor.remove(matchingKeys.get(j));
            }

            // apply writes to disk in the background, so the broadcast callback is not blocked.
            editor.apply();
        }

    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetRenderer.update(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
        }

    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetPrefs prefs = new WidgetPrefs(context, (byte) 20);
        // A layout id above zero means the widget has been configured.
        long layoutId = prefs.getLayoutId(appWidgetId);
        if (layoutId > 0L) {
            SpeakingButtonsApp app = (SpeakingButtonsApp) context.getApplicationContext();
            // The coroutine gets its own Job on the IO dispatcher rather than a scope tied to this
            // receiver, and receives the prefs and new options for its work.
            CompletableJob job = JobKt.Job(null);
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO())), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new ProviderCoroutine(app, layoutId, context, appWidgetManager, appWidgetId, prefs, newOptions, null));
            return;
        }

        WidgetRenderer.update(context, appWidgetManager, appWidgetId, newOptions);
    }
}
