/*
 * Lists referred friends from a list that setItems stores as given and then redraws in full. Each
 * row shows the full name, the joining day, and a status chosen by whether a purchase date exists.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemInviteBinding
import com.ralvenix.objects.ReferralRes

/** The friends the user invited: name, the day they joined, and whether they bought a plan. */
class InviteAdapter(private val context: Context) : RecyclerView.Adapter<InviteAdapter.ViewHolder>() {

    private var items: List<ReferralRes.Referral> = emptyList()

    class ViewHolder(val binding: ItemInviteBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(list: List<ReferralRes.Referral>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInviteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvName.text = "${item.firstName} ${item.lastName}"
        // Keeps the first ten characters, which is the date part of a timestamp that begins
        // yyyy-MM-dd.
        holder.binding.tvDate.text = item.createdAt.take(10)
        // Any non-null purchaseDate counts as a purchase; null means the friend only joined.
        holder.binding.tvStatus.text =
            context.getString(if (item.purchaseDate != null) R.string.referral_purchased else R.string.referral_joined)
    }

    override fun getItemCount() = items.size
}
