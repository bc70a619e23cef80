/*
 * Lays out a week of bookable times, one row per day, with a CheckBox per slot rebuilt on every
 * bind. Ticks are written straight into the slot objects, so scheduleList returns those same
 * objects with current isSelected flags. selectedCount totals the ticks across all days.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemAutoDayBinding
import com.ralvenix.objects.AutoScheduleRes
import com.ralvenix.utils.AppUtils
import java.text.DateFormatSymbols
import java.util.Locale

/** A teacher's week, day by day: the weekly times to pick, up to the plan's limit. */
class AutoScheduleAdapter(private val context: Context, private var planLimit: Int) :
    RecyclerView.Adapter<AutoScheduleAdapter.ViewHolder>() {

    private val days = ArrayList<AutoScheduleRes>()
    private var editable = true

    class ViewHolder(val binding: ItemAutoDayBinding) : RecyclerView.ViewHolder(binding.root)

    fun selectedCount() = days.sumOf { day -> day.response.count { it.isSelected } }

    fun scheduleList(): List<AutoScheduleRes> = days

    fun setEditable(editable: Boolean) {
        this.editable = editable
        notifyDataSetChanged()
    }

    fun clearData() {
        days.clear()
        notifyDataSetChanged()
    }

    fun setList(list: List<AutoScheduleRes>) {
        days.clear()
        days.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Does not redraw; the new limit applies from the next tick, because the check listeners read
     * planLimit when tapped.
     */
    fun setPlanLimit(limit: Int) {
        planLimit = limit
    }

    override fun getItemCount() = days.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAutoDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = days[position]
        // DateFormatSymbols.weekdays is indexed by Calendar's day constants, 1 for Sunday to 7 for
        // Saturday, so index must lie in that range.
        holder.binding.tvDay.text = DateFormatSymbols(Locale.getDefault()).weekdays[day.index]
        holder.binding.llSlots.removeAllViews()
        for (slot in day.response) {
            val box = CheckBox(context)
            // Keeps hours and minutes only, so "09:00:00" shows as 09:00.
            box.text = slot.time.take(5)
            box.isChecked = slot.isSelected
            box.isEnabled = editable && !slot.disable
            // Set after isChecked, so the initial state does not fire it. With limit 3 and three
            // ticks already made across the week, a fourth tick is undone and a toast is shown.
            // The undo fires this listener again with false, which only stores false.
            box.setOnCheckedChangeListener { view, checked ->
                if (checked && selectedCount() >= planLimit) {
                    view.isChecked = false
                    AppUtils.showToast(context, context.getString(R.string.msg_slot_limit, planLimit))
                } else {
                    slot.isSelected = checked
                }
            }
            holder.binding.llSlots.addView(box)
        }
    }
}
