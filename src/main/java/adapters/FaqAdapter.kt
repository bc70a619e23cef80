/*
 * Lists the FAQ from two string arrays read once when the adapter is built; row i pairs question i
 * with answer i.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemFaqBinding

/** The FAQ: each question with its answer, from the string resources. */
class FaqAdapter(context: Context) : RecyclerView.Adapter<FaqAdapter.ViewHolder>() {

    private val questions = context.resources.getStringArray(R.array.faq_questions)
    /**
     * Must hold at least as many entries as faq_questions, which sets the row count; a shorter
     * array would make binding index past its end.
     */
    private val answers = context.resources.getStringArray(R.array.faq_answers)

    class ViewHolder(val binding: ItemFaqBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemFaqBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvQuestion.text = questions[position]
        holder.binding.tvAnswer.text = answers[position]
    }

    override fun getItemCount() = questions.size
}
