/*
 * Fills the first page from a loaded material. It marks each vocabulary entry against the
 * favourite words, shows the name, category and word list, and hands Next to
 * ArticleDetailActivity.
 */
package com.ralvenix.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvenix.ArticleDetailActivity
import com.ralvenix.databinding.FragGrammarBinding
import com.ralvenix.objects.AllWordRes
import com.ralvenix.objects.ArticleDetailRes

/**
 * The material's first page: its name and category, and its vocabulary with the words the user
 * already keeps among their favourite words marked (each vocabulary entry gets isFav and wordId).
 */
class GrammarFragment : BaseBindingFragment<FragGrammarBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragGrammarBinding = FragGrammarBinding::inflate

    fun setupContent(data: ArticleDetailRes, res: AllWordRes) {
        for (vocabulary in data.response.vocabulary) {
            // The match ignores case and the first match wins: "Apple" matches a favourite
            // "apple", and an entry with no match gets wordId 0.
            val favorite = res.favoriteWords.firstOrNull { it.english.equals(vocabulary.word, ignoreCase = true) }
            vocabulary.isFav = favorite != null
            vocabulary.wordId = favorite?.id ?: 0
        }
        binding.tvName.text = data.response.name
        binding.tvCategory.text = data.response.category
        // A favourite shows as "★ word", one word per line.
        binding.tvWords.text = data.response.vocabulary.joinToString("\n") { (if (it.isFav) "★ " else "") + it.word }
        // Previous is hidden; only Next leads on.
        binding.navigation.llPrevious.visibility = View.GONE
        binding.navigation.llNext.setOnClickListener { (activity as ArticleDetailActivity).openNext() }
    }
}
