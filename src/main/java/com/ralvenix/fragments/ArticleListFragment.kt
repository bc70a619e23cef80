/*
 * Lists the materials for one type and level: the arguments set by newInstance feed the request in
 * refresh, its answer fills a BindingListAdapter, and a row tap starts ArticleDetailActivity with
 * the material's id and the same type. onSetup attaches the adapter before the first load. Other
 * code may call refresh again at any time to replace the whole list.
 */
package com.ralvenix.fragments

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.ralvenix.ArticleDetailActivity
import com.ralvenix.databinding.FragArticleListBinding
import com.ralvenix.databinding.ItemArticleBinding
import com.ralvenix.objects.ArticleRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder

/** The materials of one type and level; a tap opens the material. */
class ArticleListFragment : BaseBindingFragment<FragArticleListBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragArticleListBinding =
        FragArticleListBinding::inflate

    /**
     * Read from the arguments on every use. An absent type becomes an empty string, and
     * requireArguments throws when the fragment has no arguments at all.
     */
    private val materialType get() = requireArguments().getString("material_type").orEmpty()

    private val adapter = BindingListAdapter(ItemArticleBinding::inflate) { item, material: ArticleRes.Response ->
        item.tvName.text = material.name
        item.tvCategory.text = material.category
        // Only the value 1 shows the submitted mark; 0 or any other number hides it.
        item.ivSubmitted.visibility = if (material.isSubmitted == 1) View.VISIBLE else View.GONE
        item.root.setOnClickListener {
            AppUtils.launchActivity(requireActivity(), Intent(requireActivity(), ArticleDetailActivity::class.java)
                .putExtra("id", material.id)
                .putExtra("material_type", materialType))
        }
    }

    override fun onSetup() {
        binding.rvArticles.adapter = adapter
        refresh()
    }

    /** Loads the list again (the screen calls it when the tab is shown). */
    fun refresh() {
        val url = RequestBuilder.buildUrl(requireActivity(), ApiEndpoints.materials())
            .addQueryParameter("type", materialType)
            .addQueryParameter("level", requireArguments().getString("level"))
        ApiClient.get(requireActivity(), url.toString()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                // The parsed response list replaces every row, so calling refresh twice never
                // duplicates items.
                adapter.setItems(Gson().fromJson(response, ArticleRes::class.java).response)
            }
        })
    }

    companion object {
        fun newInstance(level: String, materialType: String) = ArticleListFragment().apply {
            arguments = android.os.Bundle().apply {
                putString("level", level)
                putString("material_type", materialType)
            }
        }
    }
}
