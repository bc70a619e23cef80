/*
 * Shows the plans with price and sessions per month, and adapts each row to the user's
 * subscription. submitPlans stores the plans and then calls updateSubscription, whose single
 * redraw shows both changes. updateSubscription on its own refreshes the rows when only the
 * subscription changes. Each bind decides whether its plan is the subscribed one and picks the
 * status text, button label and actions from that.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemPlanBinding
import com.ralvenix.objects.PlanRes
import com.ralvenix.objects.SubscriptionRes

/**
 * The membership plans with their price. Without a subscription each plan can be bought; with one,
 * the subscribed plan shows its state and opens the options, and the others offer a plan change.
 */
class PlanAdapter(private val context: Context) : RecyclerView.Adapter<PlanAdapter.ViewHolder>() {

    interface Listener {
        fun onOptionsClicked(position: Int)
        fun onPlanSelected(position: Int)
        fun onPlanEdited(position: Int)
        fun onPlanPicked(position: Int)
    }

    class ViewHolder(val binding: ItemPlanBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: Listener? = null
    private var plans: List<PlanRes.Response> = emptyList()
    private var subscription: SubscriptionRes? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun getItem(position: Int): PlanRes.Response = plans[position]

    fun updateSubscription(subscription: SubscriptionRes?) {
        this.subscription = subscription
        notifyDataSetChanged()
    }

    fun submitPlans(plans: List<PlanRes.Response>, subscription: SubscriptionRes?) {
        this.plans = plans
        updateSubscription(subscription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPlanBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = plans[position]
        // Copied into a local so the null checks smart-cast and the click handlers use the
        // subscription from this bind.
        val sub = subscription
        val current = sub != null && sub.planId == plan.id
        with(holder.binding) {
            tvName.text = plan.name
            // The zł symbol goes after the amount and every other symbol before it: 49 with "$"
            // shows $49, and with "zł" shows 49zł.
            tvPrice.text = if (plan.currencySymbol == "zł") "${plan.amount}zł" else "${plan.currencySymbol}${plan.amount}"
            tvSessions.text = context.getString(R.string.sessions_per_month_s, plan.countSessions)
            tvStatus.visibility = if (current) View.VISIBLE else View.GONE
            // Only visible on the subscribed plan. Paused takes precedence over canceled, and
            // otherwise the end date is shown as the renewal date.
            tvStatus.text = when {
                sub?.isPaused == true -> context.getString(R.string.paused_until_s, sub.resumeDate)
                sub?.isCanceled == true -> context.getString(R.string.ends_on_s, sub.endDate)
                else -> context.getString(R.string.renews_on_s, sub?.endDate)
            }
            btnAction.setText(if (sub == null) R.string.buy else if (current) R.string.options else R.string.change_plan)
            btnAction.setOnClickListener {
                val at = holder.bindingAdapterPosition
                // No subscription: Buy calls onPlanEdited. On the subscribed plan, Options calls
                // onOptionsClicked. On any other plan, Change plan calls onPlanSelected.
                if (sub == null) listener?.onPlanEdited(at) else if (current) listener?.onOptionsClicked(at) else listener?.onPlanSelected(at)
            }
            // A row tap acts only on a plan other than the subscribed one, and only when a
            // subscription exists.
            root.setOnClickListener { if (sub != null && !current) listener?.onPlanPicked(holder.bindingAdapterPosition) }
        }
    }

    override fun getItemCount() = plans.size
}
