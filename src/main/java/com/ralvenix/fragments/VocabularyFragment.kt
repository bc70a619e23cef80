/*
 * Shows a material's vocabulary through an inline RecyclerView adapter over the entries' list and
 * wires the page navigation to ArticleDetailActivity. A row tap hands its entry to
 * showVocabularyPopup.
 */
package com.ralvenix.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.ArticleDetailActivity
import com.ralvenix.databinding.FragVocabularyBinding
import com.ralvenix.databinding.ItemVocabularyBinding
import com.ralvenix.objects.ArticleDetailRes

/** The material's words with their meaning and example; a tap opens the word's balloon. */
class VocabularyFragment : BaseBindingFragment<FragVocabularyBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragVocabularyBinding =
        FragVocabularyBinding::inflate

    fun setupContent(data: ArticleDetailRes, materialType: String) {
        val words = data.response.vocabulary
        binding.rvVocabulary.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The holder keeps only the row view; no binding object is stored with it.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ItemVocabularyBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Binds the recycled row view again on each call to reach its fields, instead of
                // keeping a binding for each holder.
                val item = ItemVocabularyBinding.bind(holder.itemView)
                val word = words[position]
                item.tvWord.text = word.word
                item.tvMeaning.text = word.meaning
                item.tvSentence.text = word.sentence
                // Each row's listener captures its own entry and is replaced whenever the row is
                // rebound.
                item.root.setOnClickListener { (activity as ArticleDetailActivity).showVocabularyPopup(word) }
            }

            override fun getItemCount() = words.size
        }
        binding.navigation.llPrevious.setOnClickListener { (activity as ArticleDetailActivity).openPrevious() }
        // Grammar material ends with this page; the others go on to the questions.
        binding.navigation.llNext.visibility = if (materialType == "GRAMMAR") View.GONE else View.VISIBLE
        // The listener is set even when Next is hidden; a view that is GONE receives no taps.
        binding.navigation.llNext.setOnClickListener { (activity as ArticleDetailActivity).openNext() }
    }
}
