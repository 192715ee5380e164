/*
 * Searches the loaded buttons and shows the matches in a RecyclerView, with a text view for the
 * empty and no-match states. onCreate wires the views and listeners, starts loading in the
 * lifecycle scope, and then focuses the field and shows the keyboard. search trims and lowercases
 * the query and keeps only ButtonData elements of `buttons`. Each one is mapped through
 * QueryPredicate, null results are dropped, and the rest are sorted with SortKeys selectors.
 * flatten then interleaves board headers, and the adapter's own item list is replaced in place and
 * fully refreshed on each call.
 */
package app.selralia.speakingbuttons;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.selralia.speakingbuttons.db.ButtonData;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.ButtonLoader;
import unnamed.HeaderItem;
import unnamed.QueryPredicate;
import unnamed.ResultAdapter;
import unnamed.ResultItem;
import unnamed.RowAction;
import unnamed.SearchActionListener;
import unnamed.SearchHit;
import unnamed.ShowKeyboardRunnable;
import unnamed.SortKeys;
import unnamed.TextWatcherAdapter;

/**
 * Searches the loaded buttons for a query and lists the matches grouped under
 * the name of their board.
 */
public final class FindButtonsActivity extends AppCompatActivity {
    /**
     * The view fields are null until onCreate assigns them, so search must not run before that.
     */
    public TextInputEditText searchEditText;
    public RecyclerView resultsRecycler;
    public TextView emptyText;
    public ResultAdapter adapter;

    /**
     * Starts as an empty list, so a query run before it is replaced yields no matches; elements
     * that are not ButtonData are skipped by search.
     */
    public List<?> buttons = Collections.emptyList();
    public Map<?, ?> searchIndex = Collections.emptyMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_buttons);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.find_buttons));
        }

        searchEditText = findViewById(R.id.searchEditText);
        resultsRecycler = findViewById(R.id.resultsRecycler);
        emptyText = findViewById(R.id.emptyText);

        // The adapter is created before the RecyclerView is bound, so the first search finds
        // adapter.items ready to fill.
        adapter = new ResultAdapter(new RowAction(this, (byte) 3));
        resultsRecycler.setLayoutManager(new LinearLayoutManager(this));
        resultsRecycler.setAdapter(adapter);

        searchEditText.addTextChangedListener(new TextWatcherAdapter(this, (byte) 3));
        searchEditText.setOnEditorActionListener(new SearchActionListener(this, (byte) 2));

        // Loading is launched before focus is requested, so the user can type while buttons are
        // still being fetched.
        loadButtons();

        searchEditText.requestFocus();
        // Posting defers the runnable until the field is attached and laid out, which is needed
        // before a soft keyboard can be shown for it.
        searchEditText.post(new ShowKeyboardRunnable(this, (byte) 10));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void loadButtons() {
        // lifecycleScope cancels the coroutine when the activity is destroyed, so loading stops
        // with the screen.
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(this),
                EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT,
                new ButtonLoader(this, null, (byte) 6));
    }

    public void search(String raw) {
        // Whitespace-only input such as "   " trims to empty and takes the prompt path below.
        String query = StringsKt.trim(raw).toString();
        if (query.length() == 0) {
            // An empty query clears the list and shows the prompt text rather than the no-match
            // text.
            adapter.items.clear();
            adapter.items.addAll(Collections.emptyList());
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.find_buttons_empty);
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the device language; for example, under a
        // Turkish locale "I" would otherwise become a dotless i.
        String needle = query.toLowerCase(Locale.ROOT);
        // Chains the filter, query-match and sort steps over the loaded buttons.
        List hits = SequencesKt.toList(
                SequencesKt.sortedWith(
                        SequencesKt.filterNotNull(
                                SequencesKt.map(
                                        SequencesKt.filterIsInstance(
                                                CollectionsKt.asSequence(buttons),
                                                ButtonData.class),
                                        new QueryPredicate(this, needle, (byte) 1))),
                        ComparisonsKt.compareBy(new SortKeys((byte) 3).selectors)));

        // flatten runs only for a non-empty result, so no lone header can appear.
        List flat = hits.isEmpty() ? Collections.emptyList() : flatten(hits);
        adapter.items.clear();
        adapter.items.addAll(flat);
        adapter.notifyDataSetChanged();

        // Non-empty query but nothing matched: show the no-match message in place of the list.
        if (hits.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.find_buttons_no_matches);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the sorted {@link SearchHit}s into list rows, inserting a
     * {@link HeaderItem} whenever the board name changes.
     */
    private List<Object> flatten(List<SearchHit> hits) {
        // Eight is only spare room for headers, and the list grows if more boards appear.
        ArrayList<Object> out = new ArrayList<>(hits.size() + 8);
        // Starting at null means a first hit whose boardName is null gets no header, since
        // Objects.equals(null, null) is true.
        String lastBoard = null;
        for (SearchHit h : hits) {
            // Headers follow changes between adjacent hits, so grouping depends on sort order.
            // Hits sorted as A:x, A:y, B:z give Header A, x, y, Header B, z, but A, B, A would
            // give three headers.
            if (!Objects.equals(h.boardName, lastBoard)) {
                out.add(new HeaderItem(h.boardName));
                lastBoard = h.boardName;
            }
            out.add(new ResultItem(h));
        }
        return out;
    }
}
