/*
 * Robolectric tests drive the board home-screen widget from end to end: the configure activity,
 * the provider's drawing, the tap receiver, the speech service, two-tap arming with its
 * alarm-driven clear, the popup confirmation and pinning. setUp stores one four-button board and
 * creates one unconfigured widget. Each test then configures that widget, fires intents and checks
 * the drawn views, the "w<id>.<setting>" preferences, the started services and the spoken text.
 * Asynchronous work is awaited with waitFor, which pumps the main looper.
 */
package app.selralia.speakingbuttons.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import app.selralia.speakingbuttons.R;
import app.selralia.speakingbuttons.SpeakingButtonsApp;
import app.selralia.speakingbuttons.db.ButtonData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import unnamed.LayoutModel;
import unnamed.WidgetPrefs;
import unnamed.WidgetUpdater;

@RunWith(RobolectricTestRunner.class)
public class BoardWidgetTest {
    private SpeakingButtonsApp app;
    private AppWidgetManager mgr;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences prefs;
    private long boardId;
    private int id;

    @Before
    public void setUp() {
        app = (SpeakingButtonsApp) RuntimeEnvironment.getApplication();
        mgr = AppWidgetManager.getInstance(app);
        widgets = shadowOf(mgr);
        // Each update inflates a fresh view tree, so getViewFor reflects only the latest
        // RemoteViews and the cell counts below never mix old and new layouts.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        prefs = WidgetPrefs.get(app);
        // The board is 2 rows by 3 columns with buttons numbered 1 to 4, so its grid positions 5
        // and 6 are empty. Only Apple and Pear carry a colour. Passing id 0 lets the repository
        // assign the id kept in boardId.
        boardId = app.getLayoutRepository().add(new LayoutModel(0, "Food", null, true, 2, 3, Arrays.asList(
                new ButtonData(1, 0xFFFF0000, "Apple", "en", 16), new ButtonData(2, 0xFF00FF00, "Pear", "en", 16),
                new ButtonData(3, null, "Plum", "en", 16), new ButtonData(4, null, "Fig", "en", 16)))).id;
        // The widget starts on the unconfigured layout, whose prompt text
        // drawsBoardPromptAndForgetsDeletedWidget checks before any settings exist.
        id = widgets.createWidget(BoardWidgetProvider.class, R.layout.widget_unconfigured);
    }

    /**
     * Saves the widget against the Food board with the given confirm style. The two 2s give the
     * four-cell grid that drawsBoardPromptAndForgetsDeletedWidget counts, and the 2000 ms value is
     * the arm timeout that the expired-arm case outlasts.
     */
    private void configure(String style) {
        new WidgetPrefs(app).saveWidgetSettings(id, boardId, 2, 2, "rounded", style, 2000L, 14, true);
    }

    /**
     * Polls for up to five seconds, idling the main looper on each pass so posted callbacks run
     * while background threads finish. The condition is checked before the deadline, so a result
     * that arrives on the last pass still counts.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Collects cells depth-first in child order and does not descend into a cell, so list index
     * follows the widget's on-screen order.
     */
    private static List<View> cells(View root) {
        List<View> out = new ArrayList<>();
        if (root.getId() == R.id.widgetCell) out.add(root);
        else if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(cells(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    private static String text(View cell) { return ((TextView) cell.findViewById(R.id.widgetCellText)).getText().toString(); }

    /**
     * Builds the same broadcast a cell click sends, with the 1-based button number used by the
     * board.
     */
    private Intent tap(int button) {
        return new Intent(app, WidgetTapReceiver.class).setAction("app.selralia.speakingbuttons.widget.ACTION_WIDGET_TAP")
                .putExtra("extra_app_widget_id", id).putExtra("extra_layout_id", boardId).putExtra("extra_button_number", button);
    }

    /**
     * The receiver may start the service from a background thread, so the test waits with peek.
     * getNext then removes the intent, so a second call sees only later starts.
     */
    private Intent nextService() {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Only the most recently created TextToSpeech instance is inspected.
     */
    private static boolean spoke(String text) {
        return ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains(text);
    }

    @Test
    public void configureStoresSettingsAndDrawsWidget() {
        // Without an appWidgetId extra the activity finishes at once.
        Activity noId = Robolectric.buildActivity(BoardWidgetConfigureActivity.class).create().get();
        assertTrue(noId.isFinishing());

        Intent intent = new Intent(app, BoardWidgetConfigureActivity.class).putExtra("appWidgetId", id).putExtra("extra_prefill_layout_id", boardId);
        BoardWidgetConfigureActivity a = Robolectric.buildActivity(BoardWidgetConfigureActivity.class, intent).setup().get();
        waitFor(() -> a.boardsLoaded);
        assertEquals("Food", ((Spinner) a.findViewById(R.id.widgetBoardSpinner)).getSelectedItem());
        // The spinners offer as many counts as the board has rows (2) and columns (3).
        assertEquals(2, a.rowsSpinner.getAdapter().getCount());
        assertEquals(3, a.columnsSpinner.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.timeoutSection.getVisibility());
        ((SeekBar) a.findViewById(R.id.widgetTwoTapTimeoutSeek)).setProgress(25);
        assertEquals("Second tap within 3.0 seconds", a.timeoutLabel.getText().toString());
        ((SeekBar) a.findViewById(R.id.widgetFontSizeSeek)).setProgress(20);
        assertEquals("Button text size: 20", a.fontSizeLabel.getText().toString());
        a.findViewById(R.id.widgetShapeSquare).performClick();
        a.findViewById(R.id.widgetConfirmSingle).performClick();
        assertEquals(View.GONE, a.timeoutSection.getVisibility());

        // A save before the boards load must store nothing and keep the activity open, so layoutId
        // stays 0.
        a.boardsLoaded = false; // as before the boards have loaded
        a.findViewById(R.id.widgetConfigureSave).performClick();
        assertEquals(0L, new WidgetPrefs(app).getLayoutId(id));
        assertFalse(a.isFinishing());

        a.boardsLoaded = true;
        a.findViewById(R.id.widgetConfigureSave).performClick();
        assertEquals(boardId, new WidgetPrefs(app).getLayoutId(id));
        assertEquals("square", prefs.getString("w" + id + ".shape", null));
        assertEquals("single", prefs.getString("w" + id + ".confirm_style", null));
        assertEquals(3000L, prefs.getLong("w" + id + ".two_tap_timeout_ms", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra("appWidgetId", 0));
        assertTrue(a.isFinishing());
        // No grid size was chosen, so the widget draws the board's full 2 by 3 grid.
        assertEquals(6, cells(widgets.getViewFor(id)).size());
    }

    @Test
    public void drawsBoardPromptAndForgetsDeletedWidget() {
        assertEquals(app.getString(R.string.widget_configure_prompt), ((TextView) widgets.getViewFor(id)).getText().toString());
        configure("single");
        // The key for widget id+1 checks that onDeleted removes only this widget's keys.
        prefs.edit().putInt("w" + id + ".armed_button", 2).putInt("w" + (id + 1) + ".rows", 1).apply();
        new BoardWidgetProvider().onUpdate(app, mgr, new int[]{id});
        List<View> cells = cells(widgets.getViewFor(id));
        assertEquals(4, cells.size());
        // A 2 by 2 widget over the 3-column board shows its top-left corner: cell (r,c) holds
        // button r*3+c+1, giving buttons 1, 2, 4 and 5, and button 5 does not exist.
        assertEquals(Arrays.asList("Apple", "Pear", "Fig", ""), Arrays.asList(text(cells.get(0)), text(cells.get(1)), text(cells.get(2)), text(cells.get(3))));
        assertEquals(View.INVISIBLE, cells.get(3).getVisibility()); // the board has no 5th button
        // Button 1's colour tints the cell shape with SRC_ATOP. Uncoloured buttons are checked no
        // further here.
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) cells.get(0).findViewById(R.id.widgetCellShape)).getColorFilter());
        // Only the armed cell, button 2, gets a background highlight.
        assertNull(cells.get(0).getBackground());
        assertNotNull(cells.get(1).getBackground()); // armed
        // The third cell is button 4, which confirms the row stride of 3 in the click intent.
        cells.get(2).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetTapReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(4, sent.getIntExtra("extra_button_number", 0));
        assertEquals(boardId, sent.getLongExtra("extra_layout_id", 0));

        prefs.edit().putInt("w" + id + ".rows", 1).apply();
        // The options-changed redraw lands asynchronously, hence the wait for 1 row by 2 columns.
        new BoardWidgetProvider().onAppWidgetOptionsChanged(app, mgr, id, new android.os.Bundle());
        waitFor(() -> cells(widgets.getViewFor(id)).size() == 2);

        new BoardWidgetProvider().onDeleted(app, new int[]{id});
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.startsWith("w" + id + "."));
        assertTrue(prefs.contains("w" + (id + 1) + ".rows"));
    }

    @Test
    public void singleTapSpeaksThroughServiceWhichStops() {
        configure("single");
        app.sendBroadcast(tap(1));
        Intent start = nextService();
        // Flags 0 and start id 1. The stop action later uses start id 2.
        ServiceController<WidgetSpeechService> c = Robolectric.buildService(WidgetSpeechService.class, start).create().startCommand(0, 1);
        WidgetSpeechService service = c.get();
        waitFor(() -> spoke("Apple"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Apple", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(service.mediaSession); // Robolectric's session keeps no metadata to read back
        // Once speech ends, the service stops itself and leaves the foreground.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        ServiceController<WidgetSpeechService> c2 = Robolectric.buildService(WidgetSpeechService.class, start).create().startCommand(0, 1);
        // A stop action sent to a service that is still speaking halts TextToSpeech and stops the
        // service.
        c2.withIntent(new Intent(app, WidgetSpeechService.class).setAction("app.selralia.speakingbuttons.widget.ACTION_STOP_SPEECH")).startCommand(0, 2);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        assertTrue(shadowOf(c2.get()).isStoppedBySelf());
    }

    @Test
    public void twoTapArmsThenSpeaksAndClearReceiverDropsExpiredArm() {
        configure("two_tap");
        app.sendBroadcast(tap(1));
        shadowOf(Looper.getMainLooper()).idle();
        // In two-tap mode the first tap only arms the button and records it.
        assertEquals(1, prefs.getInt("w" + id + ".armed_button", -1));
        assertNotNull(cells(widgets.getViewFor(id)).get(0).getBackground());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WidgetArmClearReceiver.class.getName(), alarm.getComponent().getClassName());
        // Besides the alarm, an in-process timeout job is registered under the widget id.
        assertTrue(WidgetUpdater.armTimeoutJobs.containsKey(id));

        app.sendBroadcast(tap(2)); // another button re-arms
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("w" + id + ".armed_button", -1));
        // Tapping a different button re-arms it without speaking.
        assertNull(shadowOf(app).peekNextStartedService());
        // A second tap on the armed button starts the speech service and then clears the arm.
        app.sendBroadcast(tap(2));
        Intent start = nextService();
        assertEquals(2, start.getIntExtra("extra_button_number", 0));
        waitFor(() -> !prefs.contains("w" + id + ".armed_button"));

        prefs.edit().putInt("w" + id + ".armed_button", 1).putLong("w" + id + ".armed_at", System.currentTimeMillis() - 5000).apply();
        WidgetUpdater.update(app, id);
        assertNotNull(cells(widgets.getViewFor(id)).get(0).getBackground());
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("w" + id + ".armed_button"));
        assertNull(cells(widgets.getViewFor(id)).get(0).getBackground());
    }

    @Test
    public void popupConfirmSpeaksOnOkAndClosesOnCancelOrOutside() {
        configure("popup");
        app.sendBroadcast(tap(3));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SpeakConfirmActivity.class.getName(), open.getComponent().getClassName());
        // Each click runs in a fresh activity built from the same intent. Cancel and a tap on the
        // root close the popup, and the loop ends on OK, which should start speech for button 3.
        for (int button : new int[]{R.id.speakConfirmCancel, R.id.speakConfirmRoot, R.id.speakConfirmOk}) {
            SpeakConfirmActivity a = Robolectric.buildActivity(SpeakConfirmActivity.class, open).setup().get();
            // The button text loads asynchronously, so clicks wait until the message shows Plum.
            waitFor(() -> "Plum".contentEquals(((TextView) a.findViewById(R.id.speakConfirmMessage)).getText()));
            a.findViewById(button).performClick();
            assertTrue(a.isFinishing());
        }
        assertEquals(3, nextService().getIntExtra("extra_button_number", 0));
    }

    @Test
    public void pinnedWidgetIsConfiguredFromPrefillBoard() {
        // A pin-success broadcast configures the widget from the prefill board alone, with no
        // configure activity. The full 2 by 3 grid gives the 6 cells awaited below.
        app.sendBroadcast(new Intent(app, WidgetPinSuccessReceiver.class).setAction("app.selralia.speakingbuttons.widget.ACTION_WIDGET_PIN_SUCCESS")
                .putExtra("appWidgetId", id).putExtra("extra_prefill_layout_id", boardId));
        waitFor(() -> cells(widgets.getViewFor(id)).size() == 6);
        assertEquals(boardId, new WidgetPrefs(app).getLayoutId(id));
        assertEquals("Apple", text(cells(widgets.getViewFor(id)).get(0)));
    }
}
