/*
 * Keeps the full teacher list and a filtered list, shown, from which every row is bound. filter
 * rebuilds shown from the full list each time, so filters do not stack. setTeachers resets to an
 * empty filter, which keeps everyone. A tap sends the teacher's id as a one-element string list,
 * together with the first name.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.TeacherPickListener
import com.ralvenix.databinding.ItemTeacherPickBinding
import com.ralvenix.objects.TeacherRes

/** The teacher picker: names filtered by what is typed, the current teacher marked; a tap picks one. */
class TeacherListAdapter(context: Context) : RecyclerView.Adapter<TeacherListAdapter.ViewHolder>() {

    private val teachers = ArrayList<TeacherRes.Teacher>()
    private val shown = ArrayList<TeacherRes.Teacher>()
    private var listener: TeacherPickListener? = null

    class ViewHolder(val binding: ItemTeacherPickBinding) : RecyclerView.ViewHolder(binding.root)

    fun setTeachers(list: ArrayList<TeacherRes.Teacher>) {
        teachers.clear()
        teachers.addAll(list)
        filter("")
    }

    fun filter(text: String) {
        shown.clear()
        // The text is trimmed and then matched case-insensitively anywhere in firstname only. For
        // example, " an " matches both "Anna" and "Johan", and a blank text keeps every teacher.
        shown.addAll(teachers.filter { it.firstname.contains(text.trim(), ignoreCase = true) })
        notifyDataSetChanged()
    }

    fun setOnTeacherPickListener(listener: TeacherPickListener) {
        this.listener = listener
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemTeacherPickBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val teacher = shown[position]
        holder.binding.tvName.text = teacher.firstname
        // The marked state comes from the teacher object's own isSelected flag; this adapter never
        // changes it.
        holder.binding.root.isSelected = teacher.isSelected
        holder.binding.root.setOnClickListener {
            // Uses the teacher captured at bind time, not an adapter position, so the pick stays
            // correct whatever the filter has shown since.
            listener?.onSelected(arrayListOf(teacher.id.toString()), teacher.firstname)
        }
    }
}
