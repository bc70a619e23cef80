package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemCoachGridBinding
import com.ralvenix.databinding.ItemLoadingBinding
import com.ralvenix.objects.TeacherNewRes
import com.ralvenix.utils.AppUtils2

/** The teachers' grid (search and home): avatar, name, rating, intro-video button; a loading row last while a page loads. */
class CoachGridAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener {
        fun onPlayVideo(id: Int)
        fun onItemClick(id: Int)
        fun onActionClick(id: Int)
    }

    private val items = ArrayList<TeacherNewRes.Data>()
    private var listener: ItemClickListener? = null
    private var loading = false

    class TeacherHolder(val binding: ItemCoachGridBinding) : RecyclerView.ViewHolder(binding.root)
    class LoadingHolder(binding: ItemLoadingBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): TeacherNewRes.Data = items[position]

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(list: List<TeacherNewRes.Data>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun showLoading(show: Boolean) {
        loading = show
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size + if (loading) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) TeacherHolder(ItemCoachGridBinding.inflate(inflater, parent, false))
        else LoadingHolder(ItemLoadingBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is TeacherHolder) return
        val item = items[position]
        holder.binding.tvName.text = item.firstname
        holder.binding.tvRating.text = item.avgRating
        AppUtils2.loadImage(holder.binding.imgAvatar, item.profileImage)
        holder.binding.btnVideo.visibility =
            if (item.introductionVideo.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
        holder.binding.btnVideo.setOnClickListener { listener?.onPlayVideo(holder.bindingAdapterPosition) }
    }
}
