// TEMPORARY (home helper): the adapters the teachers/booking helper brings, deleted as theirs land on main.
package adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.objects.CalendarRes
import com.ralvenix.objects.CustomSlotsRes
import com.ralvenix.objects.ReviewRes
import com.ralvenix.objects.TeacherNewRes

class CoachGridAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface ItemClickListener {
        fun onPlayVideo(id: Int)
        fun onItemClick(id: Int)
        fun onActionClick(id: Int)
    }
    private val items = ArrayList<TeacherNewRes.Data>()
    private var listener: ItemClickListener? = null
    fun setListener(listener: ItemClickListener) { this.listener = listener }
    fun getItem(position: Int) = items[position]
    fun clearItems() { items.clear(); notifyDataSetChanged() }
    fun addItems(list: List<TeacherNewRes.Data>) { items.addAll(list); notifyDataSetChanged() }
    fun showLoading(show: Boolean) {}
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].firstname
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}

class ReviewAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<ReviewRes.Data>()
    fun addItems(list: List<ReviewRes.Data>) { items.addAll(list); notifyDataSetChanged() }
    fun setLoading(show: Boolean) {}
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].comment
    }
}

class CalendarAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface DateClickListener {
        fun onItemClick(pos: Int)
    }
    private val items = ArrayList<CalendarRes>()
    private var listener: DateClickListener? = null
    fun setOnItemClickListener(listener: DateClickListener) { this.listener = listener }
    fun getItem(position: Int): CalendarRes = items[position]
    fun select(position: Int, multiple: Boolean) {
        if (!multiple) items.forEach { it.isSelected = false }
        items[position].isSelected = true
        notifyDataSetChanged()
    }
    fun getSelectedItem(): CalendarRes? = items.firstOrNull { it.isSelected }
    fun setItems(list: List<CalendarRes>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].date.toString()
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}

class SlotsAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface SlotClickListener {
        fun onItemClick(pos: Int)
    }
    private val items = ArrayList<CustomSlotsRes>()
    private var listener: SlotClickListener? = null
    fun setOnItemClickListener(listener: SlotClickListener) { this.listener = listener }
    fun getItem(position: Int): CustomSlotsRes = items[position]
    fun select(position: Int, multiple: Boolean) {
        if (!multiple) items.forEach { it.isSelected = false }
        items[position].isSelected = true
        notifyDataSetChanged()
    }
    fun clearSelection() { items.forEach { it.isSelected = false }; notifyDataSetChanged() }
    fun getSelectedItem(): CustomSlotsRes? = items.firstOrNull { it.isSelected }
    fun hasSelection() = getSelectedItem() != null
    fun clear() { items.clear(); notifyDataSetChanged() }
    fun setItems(list: List<CustomSlotsRes>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].date.toString()
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }
}
