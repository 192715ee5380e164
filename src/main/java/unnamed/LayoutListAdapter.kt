/*
 * Binds a mutable list of boards to card rows. The adapter's own code does not fill items or call
 * notify. Each bind colours the card by comparing the board's id with selectedLayoutId and sets
 * new click listeners that capture that row's board.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.R
import app.selralia.speakingbuttons.SpeakingButtonsApp

/**
 * Rows of boards: the name, the selected one highlighted. A tap opens the board in mode 1; the
 * delete button deletes it from the repository, then calls [onDeleted].
 */
class LayoutListAdapter(
    private val context: Context,
    var selectedLayoutId: Long?,
    private val onOpen: (LayoutModel, Int) -> Unit,
    private val onDeleted: (LayoutModel) -> Unit
) : RecyclerView.Adapter<LayoutListAdapter.ViewHolder>() {

    /**
     * LayoutTouchCallback moves entries in this list directly, and the adapter keeps no other
     * copy.
     */
    val items = ArrayList<LayoutModel>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view.findViewById(R.id.layoutCard)
        val name: TextView = view.findViewById(R.id.layoutName)
        val delete: ImageButton = view.findViewById(R.id.layoutDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val layout = items[position]
        holder.name.text = layout.name
        // A null selectedLayoutId matches no board, so no row is highlighted; changing the field
        // does not redraw a row until it is bound again.
        val selected = layout.id == selectedLayoutId
        holder.card.isSelected = selected
        holder.card.setCardBackgroundColor(
            ContextCompat.getColor(context, if (selected) R.color.board_selected else R.color.board_normal)
        )
        holder.card.setOnClickListener { onOpen(layout, 1) }
        holder.delete.setOnClickListener {
            (context.applicationContext as SpeakingButtonsApp).layoutRepository.delete(layout.id)
            onDeleted(layout)
        }
    }

    override fun getItemCount() = items.size
}
