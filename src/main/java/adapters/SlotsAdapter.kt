/*
 * Holds a day's CustomSlotsRes times in its own list and colours each time cell by its state.
 * Selection lives in each item's isSelected flag, so it survives rebinding and goes only when
 * setItems or clear replaces the list. A tap only reports the position; the screen then calls
 * select and the adapter redraws. getSelectedItem returns the first selected slot in list order,
 * which is the earliest one when several are selected.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemSlotBinding
import com.ralvenix.objects.CustomSlotsRes
import com.ralvenix.utils.AppUtils

/** A day's times with a teacher: free, taken, yours, or chosen. */
class SlotsAdapter(context: Context) : RecyclerView.Adapter<SlotsAdapter.ViewHolder>() {

    interface SlotClickListener {
        fun onItemClick(pos: Int)
    }

    private val items = ArrayList<CustomSlotsRes>()
    private var listener: SlotClickListener? = null

    class ViewHolder(val binding: ItemSlotBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: SlotClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): CustomSlotsRes = items[position]

    /** Chooses the time at [position]; without [multiple] the others are cleared. */
    fun select(position: Int, multiple: Boolean) {
        // With multiple false, every flag is cleared before the new one is set. Selecting 3 after
        // 1 leaves only 3 selected; with true, both 1 and 3 stay selected.
        if (!multiple) items.forEach { it.isSelected = false }
        items[position].isSelected = true
        notifyDataSetChanged()
    }

    fun clearSelection() {
        items.forEach { it.isSelected = false }
        notifyDataSetChanged()
    }

    /**
     * Scans from the start of the list, so with multiple selection only the first selected item in
     * list order is returned. Returns null when nothing is selected.
     */
    fun getSelectedItem(): CustomSlotsRes? = items.firstOrNull { it.isSelected }

    fun hasSelection() = getSelectedItem() != null

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Copies the references into the adapter's own list, so the caller may change its list
     * afterwards. The isSelected flags are still written on those same objects.
     */
    fun setItems(list: List<CustomSlotsRes>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSlotBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Shows only the hour and minutes of item.date, using the "HH:mm" pattern on the 24-hour
        // clock, for example 14:30.
        holder.binding.tvTime.text = AppUtils.formatDate(item.date, "HH:mm")
        holder.binding.tvTime.setBackgroundColor(
            when {
                item.isSelected -> SELECTED
                item.isBookedByMe -> MINE
                item.isBooked == 1 -> TAKEN
                else -> FREE
            }
        )
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }

    companion object {
        private val SELECTED = Color.rgb(30, 90, 168)
        private val MINE = Color.rgb(67, 160, 71)
        private val TAKEN = Color.LTGRAY
        private val FREE = Color.WHITE
    }
}
