/*
 * Lets the user configure one home-screen widget (board, grid size, tile shape, confirmation
 * style, two-tap timeout, text size and a color option), then stores the choices and redraws the
 * widget. onCreate reads the widget id from the launch intent and finishes at once if it is
 * missing. Otherwise it works out a layout id to prefill, binds the views and their listeners, and
 * launches a PrefillCoroutine on the lifecycle scope. saveConfiguration reads every control,
 * writes the settings through WidgetPrefs, reports RESULT_OK, then either applies the layout or
 * records the grid size before rendering. It does nothing until boardsLoaded is true and boards is
 * non-empty, and nothing while saving is set.
 */
package app.selralia.speakingbuttons.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import app.selralia.speakingbuttons.R;
import app.selralia.speakingbuttons.SpeakingButtonsApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.CheckListener;
import unnamed.LayoutModel;
import unnamed.PrefillCoroutine;
import unnamed.RadioListener;
import unnamed.SaveClickListener;
import unnamed.SeekListener;
import unnamed.ViewPadding;
import unnamed.WidgetLayouts;
import unnamed.WidgetPrefs;
import unnamed.WidgetRenderer;

public final class BoardWidgetConfigureActivity extends AppCompatActivity {
    /**
     * App widget id taken from the launch intent; INVALID_APPWIDGET_ID makes onCreate finish
     * before any view is bound.
     */
    public int widgetId;
    /**
     * saveConfiguration returns without doing anything until this is true.
     */
    public boolean boardsLoaded;
    public boolean saved;
    /**
     * While true, saveConfiguration returns immediately.
     */
    public boolean saving;
    /**
     * The view fields below are assigned in onCreate by findViewById; reading one while it is
     * still null throws UninitializedPropertyAccessException through Intrinsics.
     */
    public Spinner boardSpinner;
    public Spinner rowsSpinner;
    public Spinner columnsSpinner;
    public RadioGroup shapeGroup;
    public RadioGroup confirmGroup;
    public View timeoutSection;
    public TextView timeoutLabel;
    public SeekBar timeoutSeek;
    public TextView fontSizeLabel;
    public SeekBar fontSizeSeek;
    public CheckBox colorBehindSymbolsSwitch;
    /**
     * LayoutModel entries indexed like the board spinner's positions, since saveConfiguration uses
     * the selected position as an index here; the empty start makes saving a no-op.
     */
    public List boards = CollectionsKt.emptyList();
    public int selectedBoard = -1;

    /**
     * Routes every finish through finishAndRemoveTask, so closing the activity also removes its
     * task from the recents list.
     */
    @Override
    public final void finish() {
        this.finishAndRemoveTask();
    }

    /**
     * Rebuilds the rows and columns spinners for a layout and keeps the current choice when it
     * still fits. Each limit is the layout's maximum clamped to 1..8. For example, rows at
     * position 5 (value 6) with a new maxRows of 4 becomes 4: the list is "1".."4" and position 3
     * is selected. No selection (position -1) gives value 0, which clamps to 1.
     */
    public final void populateSpinners(LayoutModel layout) {
        int maxRows = RangesKt.coerceIn(layout.maxRows, 1, 8);
        int maxCols = RangesKt.coerceIn(layout.maxCols, 1, 8);
        Spinner spinner = this.rowsSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rowsSpinner");
            throw null;
        } else {
            // The current values are read before the adapters are replaced, because the new
            // adapters discard the old selection; selectSpinnerValue restores them afterwards.
            int rows = RangesKt.coerceIn(spinner.getSelectedItemPosition() + 1, 1, maxRows);
            spinner = this.columnsSpinner;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("columnsSpinner");
                throw null;
            } else {
                int cols = RangesKt.coerceIn(spinner.getSelectedItemPosition() + 1, 1, maxCols);
                spinner = this.rowsSpinner;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rowsSpinner");
                    throw null;
                } else {
                    spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, buildNumberList(maxRows)));
                    spinner = this.columnsSpinner;
                    if (spinner == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("columnsSpinner");
                        throw null;
                    } else {
                        spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, buildNumberList(maxCols)));
                        spinner = this.rowsSpinner;
                        if (spinner == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rowsSpinner");
                            throw null;
                        } else {
                            selectSpinnerValue(spinner, rows);
                            spinner = this.columnsSpinner;
                            if (spinner == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("columnsSpinner");
                                throw null;
                            } else {
                                selectSpinnerValue(spinner, cols);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void saveConfiguration() {
        if (this.boardsLoaded && !this.saving) {
            if (!this.boards.isEmpty()) {
                Spinner spinner = this.boardSpinner;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("boardSpinner");
                    throw null;
                } else {
                    // A spinner with nothing selected reports -1, so saving falls back to the
                    // first board.
                    int idx = spinner.getSelectedItemPosition();
                    if (idx < 0) {
                        idx = 0;
                    }

                    // getOrNull returns null for an index past the end, and then nothing is saved
                    // and the result stays cancelled.
                    LayoutModel layout = (LayoutModel) CollectionsKt.getOrNull(this.boards, idx);
                    if (layout != null) {
                        spinner = this.rowsSpinner;
                        if (spinner == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rowsSpinner");
                            throw null;
                        } else {
                            // Spinner items start at "1" while positions start at 0, so the stored
                            // value is position + 1.
                            int rows = spinner.getSelectedItemPosition() + 1;
                            spinner = this.columnsSpinner;
                            if (spinner == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("columnsSpinner");
                                throw null;
                            } else {
                                int cols = spinner.getSelectedItemPosition() + 1;
                                WidgetPrefs prefs = new WidgetPrefs(this, (byte) 20);
                                // Checked before saveWidgetSettings overwrites the layout id; zero
                                // or less means the widget has no board yet, which decides between
                                // applying the layout and only recording the size below.
                                boolean wasUnconfigured = prefs.getLayoutId(this.widgetId) <= 0L;
                                AppWidgetManager mgr = AppWidgetManager.getInstance(this);
                                int appWidgetId = this.widgetId;
                                long layoutId = layout.id;
                                RadioGroup group = this.shapeGroup;
                                if (group == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("shapeGroup");
                                    throw null;
                                } else {
                                    int shapeId = group.getCheckedRadioButtonId();
                                    String shapeValue;
                                    // Any other id, including -1 when no button is checked, falls
                                    // back to "rounded".
                                    if (shapeId == R.id.widgetShapeRound) {
                                        shapeValue = "round";
                                    } else if (shapeId == R.id.widgetShapeSquare) {
                                        shapeValue = "square";
                                    } else {
                                        shapeValue = "rounded";
                                    }

                                    group = this.confirmGroup;
                                    if (group == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("confirmGroup");
                                        throw null;
                                    } else {
                                        int confirmId = group.getCheckedRadioButtonId();
                                        String confirmValue;
                                        // As with shape, an unmatched or absent choice falls back
                                        // to "two_tap".
                                        if (confirmId == R.id.widgetConfirmSingle) {
                                            confirmValue = "single";
                                        } else if (confirmId == R.id.widgetConfirmPopup) {
                                            confirmValue = "popup";
                                        } else {
                                            confirmValue = "two_tap";
                                        }

                                        // Progress 15 gives 15 * 100 + 500 = 2000 ms. The clamp to
                                        // 500..10000 ms means any progress of 95 or more saves
                                        // 10000.
                                        SeekBar seek = this.timeoutSeek;
                                        if (seek == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("timeoutSeek");
                                            throw null;
                                        } else {
                                            // Each seek step is 100 ms on top of a 500 ms minimum.
                                            long timeout = RangesKt.coerceIn((long) seek.getProgress() * 100L + 500L, 500L, 10000L);
                                            seek = this.fontSizeSeek;
                                            if (seek == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("fontSizeSeek");
                                                throw null;
                                            } else {
                                                // Stored as the raw progress value, the same number
                                                // updateFontSizeLabel shows.
                                                int fontSize = seek.getProgress();
                                                CheckBox checkBox = this.colorBehindSymbolsSwitch;
                                                if (checkBox == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("colorBehindSymbolsSwitch");
                                                    throw null;
                                                } else {
                                                    boolean colorBehindSymbols = checkBox.isChecked();
                                                    prefs.saveWidgetSettings(appWidgetId, layoutId, rows, cols, shapeValue, confirmValue, timeout, fontSize, colorBehindSymbols);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Replaces the RESULT_CANCELED set in onCreate and tells the host
                                // that this widget id is now configured.
                                this.saved = true;
                                this.setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId));
                                // The clamped copies are used only for the applied_rows and
                                // applied_cols keys; applyLayout receives the unclamped rows and
                                // cols.
                                int clampedRows = RangesKt.coerceIn(rows, 1, 8);
                                int clampedCols = RangesKt.coerceIn(cols, 1, 8);
                                // A first configuration applies the layout through WidgetLayouts.
                                // A reconfiguration only records the grid size under this widget's
                                // keys; apply writes it without blocking.
                                if (wasUnconfigured) {
                                    WidgetLayouts.applyLayout(this, mgr, this.widgetId, layout, rows, cols);
                                } else {
                                    int id = this.widgetId;
                                    SharedPreferences sharedPreferences = prefs.prefs;
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt(WidgetPrefs.key(id, "applied_rows"), clampedRows);
                                    editor.putInt(WidgetPrefs.key(id, "applied_cols"), clampedCols);
                                    editor.apply();
                                }

                                // Both branches end here, redrawing the widget with its current
                                // options.
                                int id = this.widgetId;
                                WidgetRenderer.update(this, mgr, id, mgr.getAppWidgetOptions(id));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects a 1-based value by picking position value - 1, clamped to the adapter's range, so
     * value 6 with four items selects position 3. It does nothing when the adapter is not an
     * ArrayAdapter or is empty.
     */
    public static void selectSpinnerValue(Spinner spinner, int value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        ArrayAdapter arrayAdapter;
        if (adapter instanceof ArrayAdapter) {
            arrayAdapter = (ArrayAdapter) adapter;
        } else {
            arrayAdapter = null;
        }

        if (arrayAdapter != null && (arrayAdapter.getCount() != 0)) {
            spinner.setSelection(RangesKt.coerceIn(value - 1, 0, arrayAdapter.getCount() - 1));
        }
    }

    /**
     * Returns the strings "1" through count. A count below 1 gives an empty list because the range
     * 1..count is then empty.
     */
    public static ArrayList buildNumberList(int count) {
        IntRange range = new IntRange(1, count);
        ArrayList destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator iterator = range.iterator();

        while (true) {
            IntIterator progressionIterator = (IntIterator) iterator;
            if (!progressionIterator.hasNext()) {
                return destination;
            }
            destination.add(String.valueOf(progressionIterator.nextInt()));
        }
    }

    /**
     * Shows the same step mapping as saveConfiguration, in seconds: progress 15 gives 15 * 0.1 +
     * 0.5 = 2.0. It is not clamped to 10 s as the saved value is.
     */
    public static final void updateTimeoutLabel(BoardWidgetConfigureActivity activity, int progress) {
        double seconds = ((double) progress * 0.1D) + 0.5D;
        TextView label = activity.timeoutLabel;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutLabel");
            throw null;
        } else {
            label.setText(activity.getString(R.string.widget_two_tap_timeout, seconds));
        }
    }

    /**
     * Shows the raw progress as the text size, matching what saveConfiguration stores.
     */
    public static final void updateFontSizeLabel(BoardWidgetConfigureActivity activity, int value) {
        TextView label = activity.fontSizeLabel;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fontSizeLabel");
            throw null;
        } else {
            label.setText(activity.getString(R.string.widget_button_text_size_value, value));
        }
    }

    /**
     * The timeout only applies to two-tap confirmation. Its section is VISIBLE for that choice and
     * GONE, taking no space, otherwise.
     */
    public static final void updateTimeoutVisibility(BoardWidgetConfigureActivity activity) {
        RadioGroup group = activity.confirmGroup;
        if (group == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmGroup");
            throw null;
        } else {
            boolean isTwoTap = group.getCheckedRadioButtonId() == R.id.widgetConfirmTwoTap;

            View section = activity.timeoutSection;
            if (section == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeoutSection");
                throw null;
            } else {
                int visibility;
                if (isTwoTap) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }

                section.setVisibility(visibility);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving at any point before a save tells the host the widget was not
        // configured.
        this.setResult(RESULT_CANCELED);
        this.setContentView(R.layout.activity_board_widget_configure);
        this.setTitle(R.string.widget_settings);
        // 16 dp converted to pixels, so a density of 2.0 gives 32 px.
        int padding = (int) (16.0F * this.getResources().getDisplayMetrics().density);
        View root = this.findViewById(R.id.widgetConfigureRoot);
        ViewPadding.applyPadding(root, padding);
        Intent intent = this.getIntent();
        Bundle extras;
        int appWidgetId;
        if (intent != null && (extras = intent.getExtras()) != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        this.widgetId = appWidgetId;
        // Without a real id there is nothing to configure.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.finishAndRemoveTask();
            return;
        }

        // The layout to prefill comes from the intent, then its extras, then the widget options.
        long prefillLayoutId = 0L;
        // A value of zero or less counts as absent here and in the two sources after it.
        long fromIntent = this.getIntent().getLongExtra("extra_prefill_layout_id", 0L);
        Long prefillFromActivity = fromIntent > 0L ? Long.valueOf(fromIntent) : null;
        if (prefillFromActivity == null) {
            Bundle intentExtras = this.getIntent().getExtras();
            if (intentExtras != null) {
                long fromExtras = intentExtras.getLong("extra_prefill_layout_id", 0L);
                prefillFromActivity = fromExtras > 0L ? Long.valueOf(fromExtras) : null;
            }
        }

        if (prefillFromActivity == null) {
            // Read only when neither intent source gave a positive id; if the options give none
            // either, prefillLayoutId stays 0.
            long fromOptions = AppWidgetManager.getInstance(this).getAppWidgetOptions(this.widgetId)
                    .getLong("extra_prefill_layout_id", 0L);
            if (fromOptions > 0L) {
                prefillLayoutId = fromOptions;
            }
        } else {
            prefillLayoutId = prefillFromActivity;
        }

        this.boardSpinner = (Spinner) this.findViewById(R.id.widgetBoardSpinner);
        this.rowsSpinner = (Spinner) this.findViewById(R.id.widgetRowsSpinner);
        this.columnsSpinner = (Spinner) this.findViewById(R.id.widgetColumnsSpinner);
        this.shapeGroup = (RadioGroup) this.findViewById(R.id.widgetTileShapeGroup);
        this.confirmGroup = (RadioGroup) this.findViewById(R.id.widgetConfirmStyleGroup);
        this.timeoutSection = this.findViewById(R.id.widgetTwoTapTimeoutSection);
        this.timeoutLabel = (TextView) this.findViewById(R.id.widgetTwoTapTimeoutLabel);
        this.timeoutSeek = (SeekBar) this.findViewById(R.id.widgetTwoTapTimeoutSeek);
        this.fontSizeLabel = (TextView) this.findViewById(R.id.widgetFontSizeLabel);
        this.fontSizeSeek = (SeekBar) this.findViewById(R.id.widgetFontSizeSeek);
        this.colorBehindSymbolsSwitch = (CheckBox) this.findViewById(R.id.widgetColorBehindSymbolsSwitch);
        // Each seek bar gets its listener and then an immediate label refresh, so the labels match
        // the starting progress before the user moves anything.
        SeekBar seek = this.timeoutSeek;
        if (seek == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutSeek");
            throw null;
        }

        seek.setOnSeekBarChangeListener(new SeekListener(this, (byte) 0));
        seek = this.timeoutSeek;
        if (seek == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeoutSeek");
            throw null;
        }

        updateTimeoutLabel(this, seek.getProgress());
        seek = this.fontSizeSeek;
        if (seek == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fontSizeSeek");
            throw null;
        }

        seek.setOnSeekBarChangeListener(new SeekListener(this, (byte) 1));
        seek = this.fontSizeSeek;
        if (seek == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fontSizeSeek");
            throw null;
        }

        updateFontSizeLabel(this, seek.getProgress());
        RadioGroup group = this.confirmGroup;
        if (group == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmGroup");
            throw null;
        }

        group.setOnCheckedChangeListener(new RadioListener(this, (byte) 0));
        // Run once after the listener is attached, to set the initial visibility from whichever
        // confirm button starts checked.
        updateTimeoutVisibility(this);
        group = this.shapeGroup;
        if (group == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shapeGroup");
            throw null;
        }

        group.setOnCheckedChangeListener(new RadioListener(this, (byte) 1));
        CheckBox checkBox = this.colorBehindSymbolsSwitch;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("colorBehindSymbolsSwitch");
            throw null;
        }

        checkBox.setOnCheckedChangeListener(new CheckListener(this, (byte) 0));
        SpeakingButtonsApp app = (SpeakingButtonsApp) this.getApplication();
        // Runs on the lifecycle scope, so the coroutine is cancelled when the activity is
        // destroyed; it receives the prefill id (0 when none was found) and the application.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PrefillCoroutine(this, prefillLayoutId, app, null));
        ((Button) this.findViewById(R.id.widgetConfigureSave)).setOnClickListener(new SaveClickListener(this, (byte) 0));
    }
}
