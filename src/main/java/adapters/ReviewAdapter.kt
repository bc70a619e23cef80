/*
 * Shows a teacher's reviews on top of LoadingListAdapter, which keeps the items and the loading
 * row; this class only creates and fills the review rows.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemReviewBinding
import com.ralvenix.objects.ReviewRes

/** A teacher's reviews, page by page, with a loading row last while a page loads. */
class ReviewAdapter(context: Context) : LoadingListAdapter<ReviewRes.Data, ReviewAdapter.ReviewHolder>() {

    class ReviewHolder(val binding: ItemReviewBinding) : RecyclerView.ViewHolder(binding.root)

    override fun createItemHolder(inflater: LayoutInflater, parent: ViewGroup) =
        ReviewHolder(ItemReviewBinding.inflate(inflater, parent, false))

    override fun bindItem(holder: ReviewHolder, item: ReviewRes.Data) {
        /**
         * The name is empty when the review has no student or the student's firstname is null.
         */
        holder.binding.tvName.text = item.student?.firstname.orEmpty()
        holder.binding.tvRating.text = item.rating
        holder.binding.tvComment.text = item.comment
        holder.binding.tvDate.text = item.createdAt
    }
}
