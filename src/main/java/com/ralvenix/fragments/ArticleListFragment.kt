package com.ralvenix.fragments

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralvenix.ArticleDetailActivity
import com.ralvenix.databinding.FragArticleListBinding
import com.ralvenix.databinding.ItemArticleBinding
import com.ralvenix.objects.ArticleRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils2
import com.ralvenix.utils.RequestBuilder

/** The materials of one type and level; a tap opens the material. */
class ArticleListFragment : BaseBindingFragment<FragArticleListBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragArticleListBinding =
        FragArticleListBinding::inflate

    private val materials = ArrayList<ArticleRes.Response>()
    private val materialType get() = requireArguments().getString("material_type").orEmpty()

    override fun onSetup() {
        binding.rvArticles.adapter = ArticleAdapter()
        refresh()
    }

    /** Loads the list again (the screen calls it when the tab is shown). */
    fun refresh() {
        val url = RequestBuilder.buildUrl(requireActivity(), ApiEndpoints.materials())
            .addQueryParameter("type", materialType)
            .addQueryParameter("level", requireArguments().getString("level"))
        ApiClient.get(requireActivity(), url.toString()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                materials.clear()
                materials.addAll(Gson().fromJson(response, ArticleRes::class.java).response)
                if (view != null) binding.rvArticles.adapter?.notifyDataSetChanged()
            }
        })
    }

    private inner class ArticleAdapter : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {
        inner class ViewHolder(val item: ItemArticleBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(ItemArticleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val material = materials[position]
            holder.item.tvName.text = material.name
            holder.item.tvCategory.text = material.category
            holder.item.ivSubmitted.visibility = if (material.isSubmitted == 1) View.VISIBLE else View.GONE
            holder.item.root.setOnClickListener {
                AppUtils2.launchActivity(requireActivity(), Intent(requireActivity(), ArticleDetailActivity::class.java)
                    .putExtra("id", material.id)
                    .putExtra("material_type", materialType))
            }
        }

        override fun getItemCount() = materials.size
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
