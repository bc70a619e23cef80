/*
 * Builds the question form at run time. Each question becomes a TextView and a RadioGroup of four
 * options tagged A to D, and choosing an option writes its letter into the question's userAnswer.
 * Submit reads those userAnswer values back, so the form and the data share state. After a
 * successful post the groups are cleared, which also resets the answers.
 */
package com.ralvenix.fragments

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.Gson
import com.ralvenix.ArticleDetailActivity
import com.ralvenix.AttemptsActivity
import com.ralvenix.R
import com.ralvenix.databinding.FragReadingComprehensionBinding
import com.ralvenix.objects.ArticleDetailRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

/**
 * The material's questions, each with its options A to D. Submit sends the letters chosen (every
 * question must have one); the attempts button opens the answers given so far.
 */
class ReadingComprehensionFragment : BaseBindingFragment<FragReadingComprehensionBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragReadingComprehensionBinding =
        FragReadingComprehensionBinding::inflate

    fun setupContent(data: ArticleDetailRes) {
        val letters = listOf("A", "B", "C", "D")
        // Removes earlier views so that a second setupContent does not stack a second form.
        binding.llQuestions.removeAllViews()
        // map keeps each RadioGroup that apply returns, so the submit handler can clear them
        // later.
        val groups = data.response.readingComprehension.map { question ->
            binding.llQuestions.addView(TextView(requireContext()).apply { text = question.name })
            val options = question.options
            RadioGroup(requireContext()).apply {
                listOf(options.a, options.b, options.c, options.d).forEachIndexed { i, option ->
                    addView(RadioButton(requireContext()).apply { text = option; tag = letters[i] })
                }
                // clearCheck reports id -1, for which findViewById returns null, so the answer
                // goes back to null.
                setOnCheckedChangeListener { group, id -> question.userAnswer = group.findViewById<RadioButton>(id)?.tag as String? }
                binding.llQuestions.addView(this)
            }
        }
        binding.navigation.llPrevious.setOnClickListener { (activity as ArticleDetailActivity).openPrevious() }
        binding.navigation.llNext.visibility = android.view.View.GONE
        binding.btnSubmit.setOnClickListener {
            val answers = data.response.readingComprehension.map { it.userAnswer }
            // Any unanswered question stops the request and shows a toast.
            if (answers.any { it == null }) {
                AppUtils.showToast(requireContext(), getString(R.string.answer_all_questions))
                return@setOnClickListener
            }
            // Example: three answers B, A and D are sent as "B,A,D" together with the material id.
            val body = JSONObject().put("material_id", data.response.id).put("answers", answers.joinToString(","))
            ApiClient.post(requireActivity(), RequestBuilder.build(requireActivity(), body), ApiEndpoints.readingComprehension())
                .enqueue(object : ApiCallback(requireActivity()) {
                    override fun onSuccess(response: String) {
                        AppUtils.showToast(requireContext(), Gson().fromJson(response, Res::class.java).message)
                        // Clearing resets every userAnswer through the listener, so the next
                        // submit needs new choices.
                        groups.forEach { it.clearCheck() }
                    }
                })
        }
        binding.btnAttempts.setOnClickListener {
            val activity = activity as ArticleDetailActivity
            // Passes the whole material as JSON, with the activity's material type.
            AppUtils.launchActivity(activity, Intent(activity, AttemptsActivity::class.java)
                .putExtra("data", Gson().toJson(data))
                .putExtra("material_type", activity.materialType))
        }
    }
}
