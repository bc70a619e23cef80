/*
 * Loads the games for the level in its arguments once, in onSetup. It shows them through a
 * BindingListAdapter whose row tap opens the game's link via AppUtils.openUrl.
 */
package com.ralvenix.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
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

    private val adapter = BindingListAdapter(ItemGameBinding::inflate) { item, game: GameRes.Data ->
        item.tvName.text = game.name
        item.tvTargetSkills.text = game.targetSkills
        item.root.setOnClickListener { AppUtils.openUrl(requireActivity(), game.link) }
    }

    override fun onSetup() {
        binding.rvGames.adapter = adapter
        val url = RequestBuilder.buildUrl(requireActivity(), ApiEndpoints.games())
            .addQueryParameter("level", requireArguments().getString("level"))
        ApiClient.get(requireActivity(), url.toString()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                // The data list of the answer replaces all rows.
                adapter.setItems(Gson().fromJson(response, GameRes::class.java).data)
            }
        })
    }

    companion object {
        fun newInstance(level: String) = LevelFragment().apply {
            // Stores level under the key that onSetup reads.
            arguments = android.os.Bundle().apply { putString("level", level) }
        }
    }
}
