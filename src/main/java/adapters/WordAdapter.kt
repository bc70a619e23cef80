/*
 * Shows plain strings, one per row, and reports a tap by the row's current adapter position. The
 * listener maps that position back with getWord. The class is open, so other adapters can extend
 * it.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemWordBinding

/** A list of words; a tap on one is passed to the listener with its position. */
open class WordAdapter(context: Context) : RecyclerView.Adapter<WordAdapter.ViewHolder>() {

    interface OnWordClickListener {
        fun onWordClick(position: Int)
    }

    private var words: List<String> = emptyList()
    private var listener: OnWordClickListener? = null

    class ViewHolder(val binding: ItemWordBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnWordClickListener(listener: OnWordClickListener) {
        this.listener = listener
    }

    /**
     * Returns null instead of throwing for a position outside the list. That includes
     * RecyclerView.NO_POSITION (-1), which a tap on a row being removed can report.
     */
    fun getWord(position: Int): String? = words.getOrNull(position)

    /**
     * Replaces the whole list and redraws every row; the list is kept as given.
     */
    fun setWords(list: List<String>) {
        words = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemWordBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvWord.text = words[position]
        holder.binding.tvWord.setOnClickListener { listener?.onWordClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = words.size
}
