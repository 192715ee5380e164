/*
 * Builds the settings screen with three on/off rows, each showing a stored value that defaults to
 * off when its key is missing. onCreate installs the toolbar with an up arrow. The two board
 * options are read from the private "speaking_buttons_board_ui" preference file, and the tips
 * option comes from the preferences held by WidgetPrefs. bindSwitchRow sets each switch's starting
 * state and hands row clicks to a SwitchRowClickListener that holds the switch and that row's
 * callback.
 */
package app.selralia.speakingbuttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import unnamed.BoardToggleAction;
import unnamed.ResultCallback;
import unnamed.RowAction;
import unnamed.SwitchRowClickListener;
import unnamed.WidgetPrefs;

/**
 * App-wide settings. Each row carries a switch:
 * <ul>
 *   <li><b>Top-level boards only</b></li>
 *   <li><b>Always show board bar</b></li>
 *   <li><b>Dismiss all tips</b></li>
 * </ul>
 */
public final class AppSettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        // The toolbar must be installed before getSupportActionBar is read, and the null check
        // covers a theme or layout that yields no action bar.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.settings));
        }

        // The application context is used, so the preference object does not depend on this
        // activity's lifetime.
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("speaking_buttons_board_ui", Context.MODE_PRIVATE);
        bindSwitchRow(
                R.id.rowTopLevelBoards,
                R.id.switchTopLevelBoards,
                prefs.getBoolean("show_only_top_level_boards", false),
                new BoardToggleAction(this, (byte) 0));

        bindSwitchRow(
                R.id.rowAlwaysShowBoardBar,
                R.id.switchAlwaysShowBoardBar,
                prefs.getBoolean("always_show_board_bar", false),
                new BoardToggleAction(this, (byte) 1));

        // The tips option is stored apart from the board file, in the preferences WidgetPrefs
        // exposes.
        WidgetPrefs widgetPrefs = new WidgetPrefs(this);
        bindSwitchRow(
                R.id.rowDismissTips,
                R.id.switchDismissTips,
                widgetPrefs.prefs.getBoolean("tips_dismiss_all", false),
                new RowAction(widgetPrefs, (byte) 1));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen; returning true marks the up action as handled.
        finish();
        return true;
    }

    /**
     * The click listener goes on the whole row view, not the switch. setChecked runs before that
     * listener is created, so loading the stored value does not reach onToggle.
     */
    public void bindSwitchRow(int rowId, int switchId, boolean initial, ResultCallback onToggle) {
        View row = findViewById(rowId);
        SwitchMaterial sw = findViewById(switchId);
        sw.setChecked(initial);
        row.setOnClickListener(new SwitchRowClickListener(sw, onToggle, (byte) 0));
    }
}
