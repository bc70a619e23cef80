package com.ralvenix.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralvenix.databinding.FragLevelBinding
import com.ralvenix.databinding.ItemGameBinding
import com.ralvenix.objects.GameRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestBuilder

/** The games of one level (`level` argument); a tap opens the game's link. */
class LevelFragment : BaseBindingFragment<FragLevelBinding>() {
    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragLevelBinding = FragLevelBinding::inflate

    private val games = ArrayList<GameRes.Data>()

    override fun onSetup() {
        binding.rvGames.adapter = GameAdapter()
        val url = RequestBuilder.buildUrl(requireActivity(), ApiEndpoints.games())
            .addQueryParameter("level", requireArguments().getString("level"))
        ApiClient.get(requireActivity(), url.toString()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                games.clear()
                games.addAll(Gson().fromJson(response, GameRes::class.java).data)
                if (view != null) binding.rvGames.adapter?.notifyDataSetChanged()
            }
        })
    }

    private inner class GameAdapter : RecyclerView.Adapter<GameAdapter.ViewHolder>() {
        inner class ViewHolder(val item: ItemGameBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(ItemGameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val game = games[position]
            holder.item.tvName.text = game.name
            holder.item.tvTargetSkills.text = game.targetSkills
            holder.item.root.setOnClickListener { AppUtils.openUrl(requireActivity(), game.link) }
        }

        override fun getItemCount() = games.size
    }

    companion object {
        fun newInstance(level: String) = LevelFragment().apply {
            arguments = android.os.Bundle().apply { putString("level", level) }
        }
    }
}
