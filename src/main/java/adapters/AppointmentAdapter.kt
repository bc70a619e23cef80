/*
 * Shows booked sessions from a list that the caller grows with addItems and empties with clear.
 * Each bind joins the item's date and start time into one string, parses it with
 * AppUtils.parseServerDate, and formats the result for display. A row tap hands the row's current
 * position to the listener set by setOnItemClickListener, which can read the appointment back
 * through getItem.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemAppointmentBinding
import com.ralvenix.objects.AppointmentRes
import com.ralvenix.utils.AppUtils

/** Appointments: teacher, local date and time, status; a tap opens one. */
class AppointmentAdapter(context: Context) : RecyclerView.Adapter<AppointmentAdapter.ViewHolder>() {

    private val items = ArrayList<AppointmentRes.Appointments.Data>()
    private var listener: ((Int) -> Unit)? = null

    class ViewHolder(val binding: ItemAppointmentBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun getItem(position: Int) = items[position]

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the current items without replacing them, so call clear first to start a fresh
     * list.
     */
    fun addItems(list: List<AppointmentRes.Appointments.Data>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAppointmentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The pattern describes the joined string: the date, one space, then a start time such as
        // 14:30:00.
        val start = AppUtils.parseServerDate(item.date + " " + item.from, "yyyy-MM-dd HH:mm:ss")
        holder.binding.tvTeacherName.text = item.teacher?.firstName.orEmpty()
        holder.binding.tvDateTime.text = AppUtils.formatDate(start.time, "EEE, dd MMM yyyy HH:mm")
        holder.binding.tvStatus.text = item.status
        holder.binding.root.setOnClickListener { listener?.invoke(holder.bindingAdapterPosition) }
    }
}
