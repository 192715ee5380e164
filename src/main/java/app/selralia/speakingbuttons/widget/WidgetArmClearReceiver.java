/*
 * Handles the arm-clear broadcast for one widget. If a button is recorded as armed and WidgetPrefs
 * says that arm is no longer valid, it clears the arm and updates the widget. Other actions, a
 * missing widget id, or no armed button leave everything unchanged.
 */
package app.selralia.speakingbuttons.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import unnamed.WidgetPrefs;
import unnamed.WidgetUpdater;

public final class WidgetArmClearReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "app.selralia.speakingbuttons.widget.ACTION_WIDGET_ARM_CLEAR")) {
            int appWidgetId = intent.getIntExtra("extra_app_widget_id", -1);
            if (appWidgetId >= 0) {
                WidgetPrefs prefs = new WidgetPrefs(context, (byte) 20);
                long armedAt = prefs.getArmedAt(appWidgetId);
                // The default of -1 means no button is armed.
                int armedButton = prefs.prefs.getInt(WidgetPrefs.key(appWidgetId, "armed_button"), -1);
                // An arm that is still valid is left as it is, so a broadcast arriving while it
                // holds changes nothing.
                if (armedButton >= 0 && !prefs.isArmStillValid(appWidgetId, armedButton, armedAt)) {
                    prefs.clearArm(appWidgetId);
                    WidgetUpdater.update(context, appWidgetId);
                }
            }

        }
    }
}
