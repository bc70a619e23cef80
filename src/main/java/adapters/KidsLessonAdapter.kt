/*
 * Lists the lessons of one type by name. Each row has two tap targets, the row itself and the
 * speak icon, and each sends the row's current position to its own listener method. The caller
 * looks the lesson up with getItem. setItems copies the given lessons into the adapter's list and
 * redraws.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemKidsLessonBinding
import com.ralvenix.objects.KidsLessonRes

/** The lessons of one type: each name, tapped to open the lesson, with a button that speaks it. */
class KidsLessonAdapter(context: Context) : RecyclerView.Adapter<KidsLessonAdapter.ViewHolder>() {

    interface LessonClickListener {
        fun onItemClick(position: Int)
        fun onSpeakClick(position: Int)
    }

    private val items = ArrayList<KidsLessonRes.Response>()
    private var listener: LessonClickListener? = null

    class ViewHolder(val binding: ItemKidsLessonBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: LessonClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): KidsLessonRes.Response = items[position]

    fun setItems(list: List<KidsLessonRes.Response>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemKidsLessonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvName.text = items[position].name
        holder.binding.root.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
        // The speak icon has its own listener, so a tap on it reaches onSpeakClick rather than the
        // row's onItemClick.
        holder.binding.ivSpeak.setOnClickListener { listener?.onSpeakClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
