/*
 * Shows speaking buttons in a RecyclerView grid, taken from one stored board when a board id is
 * given and otherwise from the ButtonViewModel's live list. newInstance packs the mode and board
 * id into the arguments. onCreate reads the mode, and onViewCreated then picks the column count,
 * builds the adapter and adds drag only outside mode 1. onResume asks the view model for rows x
 * columns buttons from the settings.
 */
package app.selralia.speakingbuttons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.db.ButtonViewModel
import app.selralia.speakingbuttons.db.ButtonViewModelFactory

/**
 * Grid of the buttons stored in the database: rows x columns of them. Mode 1 speaks on tap; any
 * other mode edits on tap and reorders by drag.
 */
class MultiButtonFragment : Fragment() {

    private val buttonViewModel: ButtonViewModel by viewModels {
        ButtonViewModelFactory((requireActivity().application as SpeakingButtonsApp).repository)
    }
    private var currentMode: Int = 1

    /**
     * This is called on an existing instance but returns a new fragment; a layoutId of 0 means no
     * board.
     */
    fun newInstance(mode: Int, layoutId: Long = 0L): MultiButtonFragment {
        val fragment = MultiButtonFragment()
        fragment.arguments = Bundle().apply { putInt(CURRENT_MODE, mode); putLong(LAYOUT_ID, layoutId) }
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onViewCreated, which hands currentMode to the adapter;
        // requireArguments throws if the fragment has no arguments.
        currentMode = requireArguments().getInt(CURRENT_MODE, 1)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_multi_button, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // A board id above 0 shows that board's buttons, in its own number of columns.
        val board = requireArguments().getLong(LAYOUT_ID).takeIf { it > 0 }
            ?.let { (requireActivity().application as SpeakingButtonsApp).layoutRepository.findById(it) }
        // The board's own column count is used only when findById finds the board; an unknown id
        // falls back to the setting and to the view model's list.
        val columns = board?.maxCols ?: SpeakButtonSettings.getNumberOfColumns(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.buttonsRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, columns)
        val adapter = MyRecyclerViewAdapter(context, currentMode, TextSpeaker(context), buttonViewModel)
        recyclerView.adapter = adapter
        if (currentMode != 1) {
            ItemTouchHelper(DragHelperCallback(adapter)).attachToRecyclerView(recyclerView)
        }
        // A board's buttons are submitted once and not observed, so later changes to that board do
        // not reach this grid. Without a board, the grid follows the view model's list for as long
        // as the view lives.
        if (board != null) adapter.submitList(board.buttons)
        else buttonViewModel.listOfButtons.observe(viewLifecycleOwner) { adapter.submitList(it) }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so edits made in ButtonSetActivity show on return.
        buttonViewModel.setNumberOfButtons(
            SpeakButtonSettings.getNumberOfRows(requireContext()) * SpeakButtonSettings.getNumberOfColumns(requireContext())
        )
    }

    companion object {
        const val CURRENT_MODE = "currentMode"
        const val LAYOUT_ID = "layoutId"
    }
}
