/*
 * Shows a flat list that mixes board headers and found buttons. Each item's class picks the view
 * type, and the view type picks the layout, while both layouts provide the same rowText view.
 * Callers fill items directly and must notify the adapter of changes themselves.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.selralia.speakingbuttons.R

/**
 * The found buttons: [HeaderItem] and [ResultItem] rows in [items]. A tap on a result hands its
 * [SearchHit] to [onClick].
 */
class ResultAdapter(private val onClick: ResultCallback) : RecyclerView.Adapter<ResultAdapter.Holder>() {
    @JvmField
    val items = ArrayList<Any?>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.rowText)
    }

    override fun getItemCount() = items.size

    /**
     * Anything that is not a HeaderItem, null included, gets the result type.
     */
    override fun getItemViewType(position: Int) = if (items[position] is HeaderItem) HEADER else RESULT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == HEADER) R.layout.item_find_buttons_header else R.layout.item_find_buttons_result
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is HeaderItem -> {
                holder.text.text = item.title
                // Header rows get no click action; only results respond to taps.
                holder.itemView.setOnClickListener(null)
            }
            is ResultItem -> {
                holder.text.text = item.hit.text
                // The listener captures this item's hit, so a rebound holder passes on its current
                // hit.
                holder.itemView.setOnClickListener { onClick.invoke(item.hit) }
            }
        }
    }

    private companion object {
        const val HEADER = 0
        const val RESULT = 1
    }
}
