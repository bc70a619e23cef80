/*
 * Shows the cached word list from the words preference straight away, then fetches a fresh list
 * and overwrites both the cache and the rows. Parsed responses are kept in words. Each sort change
 * re-sorts that kept list and hands only each item's english text to the adapter, without a new
 * request.
 */
package com.ralvenix

import adapters.WordAdapter
import android.view.View
import com.google.gson.Gson
import com.ralvenix.databinding.ActivityWordsBinding
import com.ralvenix.objects.WordRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DownloadHelper

/**
 * The learner's words, newest first or A to Z, kept under the `words` preference between visits,
 * and downloadable as a file. Opened from a session report (`isFromReport`), newest first.
 */
class WordsActivity : BaseActivity<ActivityWordsBinding>() {

    override val bindingInflater = WordsBindingInflater

    private lateinit var wordAdapter: WordAdapter
    private var words: List<WordRes.Response> = emptyList()

    override fun onInit() {
        setupToolbar()
        setToolbarTitle(getString(R.string.my_words))
        wordAdapter = WordAdapter(this)
        binding.rvWords.adapter = wordAdapter
        // The initial button is checked before the listener is added, so this does not trigger a
        // sort of the still-empty list.
        binding.toggleSort.check(if (intent.getBooleanExtra("isFromReport", false)) R.id.btnNewest else R.id.btnAZ)
        // Only the newly checked button triggers a sort. The unchecking event of the other button
        // is ignored, so each change sorts once.
        binding.toggleSort.addOnButtonCheckedListener { _, _, isChecked -> if (isChecked) showWords() }
        binding.btnDownload.setOnClickListener {
            DownloadHelper.download(this, ApiEndpoints.wordsExport(), "words.csv", WordsDownloadListener(this))
        }
        // When the cache is empty, the list stays blank until the request answers.
        AppUtils.getPreference(this, "words").takeIf { it.isNotEmpty() }?.let { showWords(it) }
        loadWords()
    }

    private fun loadWords() {
        showProgress()
        ApiClient.get(this, ApiEndpoints.words()).enqueue(object : ApiCallback(this) {
            override fun onSuccess(response: String) {
                AppUtils.savePreference(this@WordsActivity, "words", response)
                showWords(response)
            }

            override fun onComplete() {
                hideProgress()
            }
        })
    }

    private fun showWords(json: String) {
        // ResponseListTypeToken supplies the generic type, so Gson builds a list of
        // WordRes.Response and not untyped maps.
        words = Gson().fromJson(json, ResponseListTypeToken().type)
        showWords()
    }

    private fun showWords() {
        // Any button other than btnNewest, such as A to Z, sorts with ResponseWordComparator.
        val order = if (binding.toggleSort.checkedButtonId == R.id.btnNewest) ResponseIdDescendingComparator() else ResponseWordComparator()
        wordAdapter.setWords(words.sortedWith(order).map { it.english })
        // Based on the parsed list, so an empty answer from the server shows the placeholder.
        binding.tvPlaceHolder.visibility = if (words.isEmpty()) View.VISIBLE else View.GONE
    }
}
