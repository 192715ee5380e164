/*
 * Shows a list of ButtonData as a grid of cards that either speak their text or open
 * ButtonSetActivity when tapped, depending on mode. The adapter keeps its own copy of the list.
 * submitList replaces that copy, onBindViewHolder reads it by position, and drag moves arriving
 * through onViewMoved reorder it in place and write the new order back through ButtonViewModel.
 */
package app.selralia.speakingbuttons

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.db.ButtonData
import app.selralia.speakingbuttons.db.ButtonViewModel
import java.util.Collections

class MyRecyclerViewAdapter(
    val context: Context,
    private val mode: Int,
    private val textSpeaker: TextSpeaker,
    private val buttonViewModel: ButtonViewModel
) :
    RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>(), DragHelperCallback.ItemTouchHelperAdapter {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Indexed by adapter position. Drag moves rewrite both the order and the number fields here,
     * so it must stay aligned with what the RecyclerView shows.
     */
    private val buttons = ArrayList<ButtonData>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<ButtonData>) {
        buttons.clear()
        buttons.addAll(list)
        // No diff is computed, so every visible cell rebinds after each submission.
        notifyDataSetChanged()
    }

    // view holder creation (inflates the xml layout when needed)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewCell = layoutInflater.inflate(R.layout.cell_grid, parent, false) as CardView
        return ViewHolder(viewCell)
    }

    // binds data by calling interior ViewHolder class
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // set text and text size
        val btnData = buttons[position]
        holder.textView.text = btnData.text

        // A null fontSize falls back to the multi-button default of 16, and textSize interprets
        // the value in sp.
        val fontSize = btnData.fontSize ?: SpeakButtonSettings.DEF_MULTI_BTN_FONT_SIZE
        holder.textView.textSize = fontSize.toFloat()

        // A mode of 1 makes taps speak; any other value makes taps open the editing screen for
        // that button.
        if (mode == 1) {
            holder.cardView.setOnClickListener {
                textSpeaker.say(btnData.getSpeak(), btnData.getLocale())
            }
        } else {
            holder.cardView.setOnClickListener {
                val intent = Intent(context, ButtonSetActivity::class.java).apply {
                    // The whole ButtonData is sent as an extra under button_data_key for the
                    // editing screen to read.
                    putExtra("button_data_key", btnData)
                }
                context.startActivity(intent)
            }
        }
        // additional touch/click listener is set in inside inner ViewHolder class
        // change background color; a button without one gets the default, not a recycled card's
        holder.cardView.setCardBackgroundColor(
            buttons[position].color ?: Color.parseColor(ButtonData.DEFAULT_BUTTON_COLOR)
        )
    }

    override fun getItemCount(): Int {
        return buttons.size
    }

    // inner class view holder. holds references to the text view and the card view
    // click listener on ui element
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var textView: TextView = itemView.findViewById(R.id.buttonText)
        var cardView: CardView = itemView.findViewById(R.id.card)

        init {
            // Taps on the root view are forwarded by onClick to whatever listener onBindViewHolder
            // last placed on cardView.
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            cardView.callOnClick()
        }
    }

    /**
     * Moves the item with adjacent swaps, then renumbers each row in the touched range as index +
     * 1 and persists it. For example, moving 1 to 3 swaps (1,2) and then (2,3), so the dragged
     * item lands at 3 and the two it passed shift to 1 and 2. Rows 1..3 then get numbers 2..4, and
     * rows outside the range keep their numbers.
     */
    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        // forward swap
        if (oldPosition < newPosition) {
            for (i in oldPosition until newPosition) {
                Collections.swap(buttons, i, i + 1)
            }
            for (i in oldPosition..newPosition) {
                buttons[i].number = i + 1
                buttonViewModel.update(buttons[i])
            }
        }
        // backward swap
        else {
            // Equal positions land here: the swap loop runs zero times and only that single row is
            // renumbered and updated.
            for (i in oldPosition downTo (newPosition + 1)) {
                Collections.swap(buttons, i, i - 1)
            }
            for (i in oldPosition downTo newPosition) {
                buttons[i].number = i + 1
                buttonViewModel.update(buttons[i])
            }
        }
        // Only the move is announced, so cells are not rebound and their content travels with
        // them.
        notifyItemMoved(oldPosition, newPosition)
    }
}
