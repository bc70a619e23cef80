/*
 * Fills the teacher grid on top of LoadingListAdapter, which owns the items list, the paging and
 * the loading row; this class only builds and binds teacher rows. A row tap and the video button
 * each send the row's current position to the listener, which can fetch the teacher through
 * getItem.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemCoachGridBinding
import com.ralvenix.objects.TeacherNewRes
import com.ralvenix.utils.AppUtils

/** The teachers' grid (search and home): avatar, name, rating, intro-video button; a loading row last while a page loads. */
class CoachGridAdapter(context: Context) : LoadingListAdapter<TeacherNewRes.Data, CoachGridAdapter.TeacherHolder>() {

    interface ItemClickListener {
        fun onPlayVideo(position: Int)
        fun onItemClick(position: Int)
        fun onActionClick(position: Int)
    }

    private var listener: ItemClickListener? = null

    class TeacherHolder(val binding: ItemCoachGridBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    /**
     * Only positions below the item count are valid, because the loading row has no item.
     */
    fun getItem(position: Int): TeacherNewRes.Data = items[position]

    /**
     * Empties the teachers but leaves the loading flag unchanged.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun createItemHolder(inflater: LayoutInflater, parent: ViewGroup) =
        TeacherHolder(ItemCoachGridBinding.inflate(inflater, parent, false))

    override fun bindItem(holder: TeacherHolder, item: TeacherNewRes.Data) {
        holder.binding.tvName.text = item.firstname
        holder.binding.tvRating.text = item.avgRating
        AppUtils.loadImage(holder.binding.imgAvatar, item.profileImage)
        // Hidden when introductionVideo is null or empty, so onPlayVideo only fires for teachers
        // who have a video.
        holder.binding.btnVideo.visibility =
            if (item.introductionVideo.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
        holder.binding.btnVideo.setOnClickListener { listener?.onPlayVideo(holder.bindingAdapterPosition) }
    }
}
