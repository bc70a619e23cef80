/*
 * Shows the AI threads from the server in a plain ListView and reopens one in AIActivity, passing
 * the thread as JSON together with its title. The threads field holds the list behind the adapter,
 * so a tapped position indexes straight into it. Presenter.onPracticeCompleted reloads the whole
 * list.
 */
package com.ralvenix.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.ralvenix.AIActivity
import com.ralvenix.databinding.FragListBinding
import com.ralvenix.objects.ThreadRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.AppUtils

/** The learner's past practice threads, newest first; a tap reopens one. */
class HistoryFragment : Fragment() {

    lateinit var binding: FragListBinding
    private var threads: List<ThreadRes.Thread> = emptyList()
    val presenter = Presenter()

    inner class Presenter {
        fun onPracticeCompleted(threadId: String) = load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            val thread = threads[position]
            val intent = Intent(requireContext(), AIActivity::class.java)
                .putExtra("thread", Gson().toJson(thread))
                .putExtra("topic", thread.title)
            AppUtils.launchActivity(requireActivity(), intent)
        }
        load()
    }

    private fun load() {
        ApiClient.get(requireContext(), ApiEndpoints.aiThreads()).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                // Replaces the list that the click handler reads before the adapter is rebuilt.
                threads = Gson().fromJson(response, ThreadRes::class.java).threads
                binding.listView.adapter = ArrayAdapter(
                    binding.root.context, android.R.layout.simple_list_item_1,
                    threads.map { "${it.title}\n${it.createdAt.take(10)}" }
                )
                // An empty answer shows the placeholder instead of an empty list.
                binding.tvPlaceHolder.visibility = if (threads.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }
}
