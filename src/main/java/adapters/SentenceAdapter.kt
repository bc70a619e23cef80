/*
 * Shows each Correction as two text rows, the problem sentence and the teacher's correction, and
 * reports a tap on either row separately by adapter position. setSentences replaces the whole list
 * and redraws every row. A listener turns a reported position back into its Correction with
 * getCorrection.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.databinding.ItemSentenceBinding
import com.ralvenix.objects.AppointmentDetailRes.Appointment.AppointmentReport.LastSubmittedReport.Correction

/** The corrections of a session report: the learner's sentence above the teacher's correction. */
class SentenceAdapter(context: Context) : RecyclerView.Adapter<SentenceAdapter.ViewHolder>() {

    interface OnSentenceClickListener {
        fun onProblemSentenceClick(position: Int)
        fun onTeacherCorrectionClick(position: Int)
    }

    private var sentences: List<Correction> = emptyList()
    private var listener: OnSentenceClickListener? = null

    class ViewHolder(val binding: ItemSentenceBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnSentenceClickListener(listener: OnSentenceClickListener) {
        this.listener = listener
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list, unlike
     * WordAdapter.getWord, which returns null.
     */
    fun getCorrection(position: Int): Correction = sentences[position]

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show only after
     * another call redraws the rows.
     */
    fun setSentences(list: List<Correction>) {
        sentences = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSentenceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvProblem.text = sentences[position].problemSentences
        holder.binding.tvCorrection.text = sentences[position].teacherCorrections
        // The position is read when the tap happens, not captured at bind time, so a recycled or
        // moved holder reports its current row. It is RecyclerView.NO_POSITION (-1) while the row
        // is being removed.
        holder.binding.tvProblem.setOnClickListener { listener?.onProblemSentenceClick(holder.bindingAdapterPosition) }
        holder.binding.tvCorrection.setOnClickListener { listener?.onTeacherCorrectionClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = sentences.size
}
