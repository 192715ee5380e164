/*
 * Shows a dimmed confirmation dialog for one widget button. The widget id, layout id and button
 * number come from intent extras; if any is missing or out of range, the activity finishes at
 * once. Otherwise it sizes and dims the window, closes on a tap outside the panel or on Cancel,
 * and fills the message text through a coroutine. The OK listener receives all three ids and the
 * application.
 */
package app.selralia.speakingbuttons.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.selralia.speakingbuttons.R;
import app.selralia.speakingbuttons.SpeakingButtonsApp;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.BarStyle;
import unnamed.BarStyleCallback;
import unnamed.CloseClickListener;
import unnamed.EdgeToEdge;
import unnamed.ConfirmClickListener;
import unnamed.NoopClickListener;
import unnamed.ViewPadding;
import unnamed.WidgetSetupCoroutine;

public final class SpeakConfirmActivity extends AppCompatActivity {
    @Override
    public final void finish() {
        this.finishAndRemoveTask();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge drawing is set up before super.onCreate, with the same style for both bars.
        EdgeToEdge.enable(this, new BarStyle(0, 0, 2, new BarStyleCallback((byte) 19)),
                new BarStyle(0, 0, 2, new BarStyleCallback((byte) 19)));
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_speak_confirm);
        View root = this.findViewById(R.id.speakConfirmRoot);
        ViewPadding.applyPadding(root, 0);
        int appWidgetId = this.getIntent().getIntExtra("extra_app_widget_id", -1);
        long layoutId = this.getIntent().getLongExtra("extra_layout_id", 0L);
        int buttonNumber = this.getIntent().getIntExtra("extra_button_number", -1);
        // The defaults -1, 0 and -1 all fail these checks, so all three extras must be present. A
        // widget id of 0 and a button number of 0 are accepted.
        if (appWidgetId >= 0 && layoutId > 0L && buttonNumber >= 0) {
            // Show as a full-screen dimmed dialog.
            Window window = this.getWindow();
            // FLAG_DIM_BEHIND makes dimAmount take effect.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            // A dim amount of 0.55 sits between 0 (no dimming) and 1 (fully dark).
            attributes.dimAmount = 0.55f;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A tap anywhere on the full-screen root outside the panel closes the dialog.
            this.findViewById(R.id.speakConfirmRoot).setOnClickListener(new CloseClickListener(this, (byte) 0));
            ((MaterialCardView) this.findViewById(R.id.speakConfirmPanel)).setOnClickListener(new NoopClickListener());
            TextView message = (TextView) this.findViewById(R.id.speakConfirmMessage);
            SpeakingButtonsApp app = (SpeakingButtonsApp) this.getApplication();
            // Runs on the lifecycle scope with the message view, so the work stops if the dialog
            // is destroyed first.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WidgetSetupCoroutine(message, this, app, layoutId, buttonNumber, null));
            ((MaterialButton) this.findViewById(R.id.speakConfirmCancel)).setOnClickListener(new CloseClickListener(this, (byte) 1));
            ((MaterialButton) this.findViewById(R.id.speakConfirmOk)).setOnClickListener(new ConfirmClickListener(this, appWidgetId, layoutId, buttonNumber, app));
        } else {
            this.finishAndRemoveTask();
        }
    }
}
