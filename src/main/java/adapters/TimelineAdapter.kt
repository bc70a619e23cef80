/*
 * Shows the invite_rewards string array as a list, one row per entry, and colours each row's dot
 * by whether its step is reached. completedCount is fixed when the adapter is built, so a new
 * count needs a new adapter. Reached rows use step_done and the rest use step_open.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemTimelineBinding

/**
 * The rewards for inviting, one step per friend who buys a plan: the first [completedCount]
 * steps are reached.
 */
class TimelineAdapter(private val activity: Activity, private val completedCount: Int) :
    RecyclerView.Adapter<TimelineAdapter.ViewHolder>() {

    /** Told about the timeline; no events are sent yet. */
    interface TimelineItemListener

    /**
     * The array is read once, when the adapter is created, and its length sets the number of rows.
     */
    private val steps = activity.resources.getStringArray(R.array.invite_rewards)
    private var listener: TimelineItemListener? = null

    class ViewHolder(val binding: ItemTimelineBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: TimelineItemListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemTimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions are 0-based, so with completedCount 2, rows 0 and 1 are reached and row 2
        // onward is open. A count of 0 or less leaves every row open, and one at or above the
        // array length marks every row reached.
        val reached = position < completedCount
        holder.binding.tvStep.text = steps[position]
        holder.binding.viewDot.setBackgroundColor(
            ContextCompat.getColor(activity, if (reached) R.color.step_done else R.color.step_open)
        )
    }

    override fun getItemCount() = steps.size
}
