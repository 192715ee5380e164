/*
 * Waits for the first drawn frame of any registered activity. Each new activity gets a draw
 * listener on its decor view. The first draw posts a task that sets the HardwareConfigState flag,
 * marks firstFrameDrawn, removes that listener and empties the set. After that, newly passed
 * activities are ignored.
 */
package com.bumptech.glide.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class FirstFrameWaiter implements FrameWaiter {
    /**
     * Weak keys let destroyed activities be collected while still in the set.
     */
    public final Set<Activity> pendingActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Volatile because it is written in the posted task and read in a().
     */
    public volatile boolean firstFrameDrawn;

    public FirstFrameWaiter() {
    }

    @Override
    public final void a(Activity activity) {
        // Once firstFrameDrawn is true, new activities are ignored. A duplicate add is skipped, so each activity
        // gets at most one listener.
        if (!this.firstFrameDrawn && this.pendingActivities.add(activity)) {
            final View decorView = activity.getWindow().getDecorView();
            ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    // Captured because inside the Runnable, this refers to the Runnable.
                    final ViewTreeObserver.OnDrawListener listener = this;
                    // Runs once after the first frame: updates the state and stops listening.
                    Util.f().post(new Runnable() {
                        @Override
                        public void run() {
                            HardwareConfigState state = HardwareConfigState.a();

                            Util.a();
                            state.d.set(true);
                            FirstFrameWaiter.this.firstFrameDrawn = true;
                            // Removal happens in the posted task because an OnDrawListener may not
                            // be removed during onDraw. Listeners added for other activities in
                            // the set stay registered.
                            decorView.getViewTreeObserver().removeOnDrawListener(listener);
                            FirstFrameWaiter.this.pendingActivities.clear();
                        }
                    });
                }
            };
            decorView.getViewTreeObserver().addOnDrawListener(drawListener);
        }
    }
}
