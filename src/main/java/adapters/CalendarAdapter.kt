/*
 * Shows a strip of days, each labelled with its weekday abbreviation and day of month. Selection
 * lives in each item's isSelected flag: select sets it and redraws, getSelectedItem reads it back,
 * and the row's selected state follows it so the layout can style the chosen day. Taps only report
 * the position; the caller decides whether to call select.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemCalendarBinding
import com.ralvenix.objects.CalendarRes
import com.ralvenix.utils.AppUtils

/** The strip of days to book on, a dot under days with a session of yours, the chosen one marked. */
class CalendarAdapter(context: Context) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    interface DateClickListener {
        fun onItemClick(pos: Int)
    }

    private val items = ArrayList<CalendarRes>()
    private var listener: DateClickListener? = null

    class ViewHolder(val binding: ItemCalendarBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: DateClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): CalendarRes = items[position]

    fun getItems(): List<CalendarRes> = items

    /** Chooses the day at [position]; without [multiple] the others are cleared. */
    fun select(position: Int, multiple: Boolean) {
        // With multiple true several days can stay chosen, and getSelectedItem then returns the
        // one at the lowest position.
        if (!multiple) items.forEach { it.isSelected = false }
        items[position].isSelected = true
        notifyDataSetChanged()
    }

    fun getSelectedItem(): CalendarRes? = items.firstOrNull { it.isSelected }

    fun setItems(list: List<CalendarRes>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCalendarBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvDay.text = AppUtils.formatDate(item.date.time, "EEE")
        holder.binding.tvDate.text = AppUtils.formatDate(item.date.time, "dd")
        // INVISIBLE rather than GONE keeps the dot's space, so booked and free days stay the same
        // height.
        holder.binding.viewDot.visibility = if (item.isBooked) View.VISIBLE else View.INVISIBLE
        holder.binding.root.isSelected = item.isSelected
        // The position is read at tap time, so it stays correct even if the items have moved since
        // binding.
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}
