/*
 * Lists podcast episodes, showing a play, pause or loading icon per row from each episode's state.
 * The caller drives playback and reports it through updateState, which redraws only the rows whose
 * state actually changed. Row taps and Spotify taps report the row's position to the listener.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemPodcastBinding
import com.ralvenix.objects.PodcastRes

/**
 * The podcast episodes: title, subtitle, the row's state (0 idle or paused, 1 playing, 2 loading)
 * and the episode's Spotify link.
 */
class PodcastAdapter(context: Context) : RecyclerView.Adapter<PodcastAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
        fun onSpotifyClick(position: Int)
    }

    private val items = ArrayList<PodcastRes>()
    private var listener: OnItemClickListener? = null

    class ViewHolder(val binding: ItemPodcastBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): PodcastRes = items[position]

    /**
     * Copies the episode references into the adapter's list; updateState later changes their state
     * fields in place, so the caller's objects change too.
     */
    fun setItems(list: ArrayList<PodcastRes>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** Sets the state of the episode with this id; every other row goes back to idle. */
    fun updateState(id: Int, state: Int) {
        // For example, with episode 7 at 1, calling updateState(9, 2) sets 7 to 0 and 9 to 2, and
        // only those two rows redraw.
        items.forEachIndexed { index, item ->
            val new = if (item.id == id) state else 0
            if (item.state != new) {
                item.state = new
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPodcastBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        holder.binding.tvSubTitle.text = item.subTitle
        // Any state other than 1 or 2 shows the play icon.
        holder.binding.ivState.setImageResource(
            when (item.state) {
                1 -> R.drawable.ic_pause
                2 -> R.drawable.ic_loading
                else -> R.drawable.ic_play
            }
        )
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
        holder.binding.ivSpotify.setOnClickListener { listener?.onSpotifyClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
