/*
 * Shows the teachers on offer for a chosen time, with four tap targets per row, each sending the
 * row's position to the listener. Selection is kept in each item's isSelected flag: selectItem
 * sets it, getSelected and hasSelection read it, and binding paints the chosen row with a fixed
 * colour. Taps only report; the caller decides whether to call selectItem.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemCoachHorizontalBinding
import com.ralvenix.objects.CoachRes

/** The teachers free at the chosen time (booking by date): name, rating, intro video, profile, reviews; the chosen one marked. */
class CoachHorizontalAdapter(context: Context) : RecyclerView.Adapter<CoachHorizontalAdapter.ViewHolder>() {

    interface CoachClickListener {
        fun onItemClick(position: Int)
        fun onVideoClick(position: Int)
        fun onProfileClick(position: Int)
        fun onReviewsClick(position: Int)
    }

    private val items = ArrayList<CoachRes.Response>()
    private var listener: CoachClickListener? = null

    class ViewHolder(val binding: ItemCoachHorizontalBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: CoachClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): CoachRes.Response = items[position]

    /** Chooses the teacher at [position]; without [multiple] the others are cleared. */
    fun selectItem(position: Int, multiple: Boolean) {
        // With multiple true, earlier choices stay selected and getSelected returns the first
        // selected teacher in list order.
        if (!multiple) items.forEach { it.isSelected = false }
        items[position].isSelected = true
        notifyDataSetChanged()
    }

    fun getSelected(): CoachRes.Response? = items.firstOrNull { it.isSelected }

    /**
     * True when at least one teacher is selected. clear and setItems replace the items, so a
     * selection survives only if the new items carry isSelected.
     */
    fun hasSelection() = getSelected() != null

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setItems(list: List<CoachRes.Response>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCoachHorizontalBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvName.text = item.firstName
        holder.binding.tvRating.text = item.teacherRatings
        // The video button is hidden when youtubeLink is null or empty.
        holder.binding.btnVideo.visibility = if (item.youtubeLink.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Set on every bind, selected or not, so a recycled row does not keep an old highlight.
        holder.binding.root.setBackgroundColor(if (item.isSelected) Color.rgb(30, 90, 168) else Color.TRANSPARENT)
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
        holder.binding.btnVideo.setOnClickListener { listener?.onVideoClick(holder.bindingAdapterPosition) }
        holder.binding.btnProfile.setOnClickListener { listener?.onProfileClick(holder.bindingAdapterPosition) }
        holder.binding.btnReviews.setOnClickListener { listener?.onReviewsClick(holder.bindingAdapterPosition) }
    }
}
