/*
 * Lists a material's attempts, one row per entry in attempts, and fills every row from the same
 * questions list. setData replaces both lists together and redraws once. Each bind splits the
 * attempt's answer on commas and pairs the i-th letter with the i-th question and its correct
 * answer.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemAttemptBinding
import com.ralvenix.objects.ArticleDetailRes
import com.ralvenix.objects.AttemptRes

/**
 * The user's attempts at a material's questions, one row each: when, and for every question the
 * letter chosen (the attempt's comma-separated answer) beside the right one.
 */
class AttemptsAdapter(private val context: Context) : RecyclerView.Adapter<AttemptsAdapter.ViewHolder>() {

    private val questions = ArrayList<ArticleDetailRes.Response.ReadingComprehension>()
    private val attempts = ArrayList<AttemptRes.Answers>()

    class ViewHolder(val binding: ItemAttemptBinding) : RecyclerView.ViewHolder(binding.root)

    fun setData(questions: ArrayList<ArticleDetailRes.Response.ReadingComprehension>, answers: ArrayList<AttemptRes.Answers>) {
        this.questions.clear()
        this.questions.addAll(questions)
        attempts.clear()
        attempts.addAll(answers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAttemptBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Letters line up with questions by index, so the stored answer must follow the order of
        // the questions list.
        val letters = attempts[position].answer.split(",")
        holder.binding.tvDate.text = attempts[position].createdAt
        // If the attempt has fewer letters than there are questions, the remaining questions show
        // "-". For example, answer "A,C" with three questions gives A, C and "-".
        holder.binding.tvAnswers.text = questions.mapIndexed { i, question ->
            question.name + "\n" + context.getString(R.string.your_answer, letters.getOrElse(i) { "-" }) +
                "  " + context.getString(R.string.correct_answer, question.answer)
        }.joinToString("\n")
    }

    override fun getItemCount() = attempts.size
}
