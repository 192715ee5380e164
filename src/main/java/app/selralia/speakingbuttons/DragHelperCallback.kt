/*
 * Wires drag reordering of the button grid to an adapter: ItemTouchHelper asks getMovementFlags
 * for the allowed directions, and each time the dragged item passes over a target, onMove hands
 * both adapter positions to the adapter, which makes the move.
 */
package app.selralia.speakingbuttons

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the grid's buttons be dragged in every direction; each move is handed to the adapter.
 */
class DragHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperAdapter {
        fun onViewMoved(oldPosition: Int, newPosition: Int)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        // The swipe flags are 0, so no swipe is reported and onSwiped can stay empty.
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.onViewMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
