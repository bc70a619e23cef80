package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemLoadingBinding
import com.ralvenix.databinding.ItemReviewBinding
import com.ralvenix.objects.ReviewRes

/** A teacher's reviews, page by page, with a loading row last while a page loads. */
class ReviewAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<ReviewRes.Data>()
    private var loading = false

    class ReviewHolder(val binding: ItemReviewBinding) : RecyclerView.ViewHolder(binding.root)
    class LoadingHolder(binding: ItemLoadingBinding) : RecyclerView.ViewHolder(binding.root)

    fun addItems(list: List<ReviewRes.Data>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setLoading(show: Boolean) {
        loading = show
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size + if (loading) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) ReviewHolder(ItemReviewBinding.inflate(inflater, parent, false))
        else LoadingHolder(ItemLoadingBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ReviewHolder) return
        val item = items[position]
        holder.binding.tvName.text = item.student?.firstname.orEmpty()
        holder.binding.tvRating.text = item.rating
        holder.binding.tvComment.text = item.comment
        holder.binding.tvDate.text = item.createdAt
    }
}
