/*
 * Lists the weekly slots with retain and remove buttons. Taps only report the position; the caller
 * records the choice with updateSlot, which writes the slot's type and redraws that row.
 * getRemovedCount and getRemovedSlots then read the choices back from the same slot objects.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemRemoveSlotBinding
import com.ralvenix.objects.AutoRes
import org.json.JSONArray

/** The weekly auto-schedule slots, each to retain or remove (kept in the slot's `type`) before a plan change. */
class RemoveSlotsAdapter(private val context: Context) : RecyclerView.Adapter<RemoveSlotsAdapter.ViewHolder>() {

    interface Listener {
        fun onRetainClicked(position: Int)
        fun onRemoveClicked(position: Int)
    }

    class ViewHolder(val binding: ItemRemoveSlotBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: Listener? = null
    /**
     * Entries may be null; a null entry binds nothing and never counts as removed.
     */
    private var slots: List<AutoRes.AutoScheduleData?> = emptyList()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun submitList(slots: List<AutoRes.AutoScheduleData?>) {
        this.slots = slots
        notifyDataSetChanged()
    }

    /** Marks the slot "retain" or "remove". */
    fun updateSlot(position: Int, state: String) {
        // A null entry is left unchanged, but its row is still redrawn.
        slots[position]?.type = state
        notifyItemChanged(position)
    }

    /**
     * Null entries never match "remove", so this count and getRemovedSlots consider only real
     * slots; the !! in getRemovedSlots therefore never meets null.
     */
    fun getRemovedCount(): Int = slots.count { it?.type == "remove" }

    /** The ids of the slots marked "remove". */
    fun getRemovedSlots(): JSONArray = JSONArray(slots.filter { it?.type == "remove" }.map { it!!.id })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRemoveSlotBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val slot = slots[position] ?: return
        with(holder.binding) {
            tvSlot.text = "${slot.dayOfWeek} ${slot.time}"
            // Any type other than "remove", including an unset type, shows as retain.
            btnRetain.isSelected = slot.type != "remove"
            btnRemove.isSelected = slot.type == "remove"
            btnRetain.setOnClickListener { listener?.onRetainClicked(holder.bindingAdapterPosition) }
            btnRemove.setOnClickListener { listener?.onRemoveClicked(holder.bindingAdapterPosition) }
        }
    }

    override fun getItemCount() = slots.size
}
