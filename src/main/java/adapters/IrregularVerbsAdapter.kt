/*
 * Lists irregular verbs, one row per verb, with its three forms in separate text views. Each form
 * has its own click handler that sends the row's current position to the matching listener method,
 * so the caller knows which form was tapped and can read the verb through getItem. setItems copies
 * the given verbs into the adapter's own list.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemIrregularVerbBinding
import com.ralvenix.objects.IrregularVerbsRes

/** The irregular verbs, a row each: base form, past simple and past participle, each tapped to hear it. */
class IrregularVerbsAdapter(context: Context) : RecyclerView.Adapter<IrregularVerbsAdapter.ViewHolder>() {

    interface VerbClickListener {
        fun onPastSimpleClick(position: Int)
        fun onBaseFormClick(position: Int)
        fun onPastParticipleClick(position: Int)
    }

    private val items = ArrayList<IrregularVerbsRes>()
    private var listener: VerbClickListener? = null

    class ViewHolder(val binding: ItemIrregularVerbBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: VerbClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): IrregularVerbsRes = items[position]

    /**
     * Replaces the contents, not the list itself, so later changes to the caller's list do not
     * show here.
     */
    fun setItems(list: ArrayList<IrregularVerbsRes>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemIrregularVerbBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val verb = items[position]
        holder.binding.tvBaseForm.text = verb.baseForm
        holder.binding.tvPastSimple.text = verb.pastSimple
        holder.binding.tvPastParticiple.text = verb.pastParticiple
        // Handlers are set on every bind, replacing any left from the row's previous verb, and
        // they read the position at tap time.
        holder.binding.tvBaseForm.setOnClickListener { listener?.onBaseFormClick(holder.bindingAdapterPosition) }
        holder.binding.tvPastSimple.setOnClickListener { listener?.onPastSimpleClick(holder.bindingAdapterPosition) }
        holder.binding.tvPastParticiple.setOnClickListener { listener?.onPastParticipleClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
