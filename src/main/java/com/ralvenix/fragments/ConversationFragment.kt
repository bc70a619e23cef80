/*
 * Runs one AI chat screen around a single nullable thread, which comes as JSON in the arguments or
 * is created on the first send when absent. send, finish and MessagesCallback all read or replace
 * that thread, and updateInput must run after each change so that the input and buttons follow it.
 * Every message load or post is answered with the thread's full message list, which replaces the
 * chat. A finished practice is announced by a local broadcast. The Presenter then releases the
 * thread, and onPracticeCompleted clears the screen, in that order.
 */
package com.ralvenix.fragments

import adapters.ChatAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.ralvenix.databinding.FragConversationBinding
import com.ralvenix.objects.ChatRes
import com.ralvenix.objects.CreateThreadRes
import com.ralvenix.objects.ThreadRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiClient
import com.ralvenix.utils.ApiEndpoints
import com.ralvenix.utils.RequestBuilder
import org.json.JSONObject

/**
 * A conversation with the AI: in the thread it is given (AI homework), else in a practice thread
 * made at the learner's first answer. Finishing it tells the app `practice_completed`.
 */
class ConversationFragment : Fragment() {

    lateinit var binding: FragConversationBinding
    private val chatAdapter = ChatAdapter()
    private var thread: ThreadRes.Thread? = null
    val presenter = Presenter()

    inner class Presenter {
        /** A finished practice: the next answer starts a new one. */
        fun onPracticeCompleted(threadId: String) {
            // Releases the thread only when the fragment has no arguments and the ids match.
            // newInstance always sets arguments, even with a null thread, so this holds only for a
            // fragment built without newInstance.
            if (arguments == null && thread?.id == threadId) thread = null
        }
    }

    /** Clears the screen for a new practice once the finished one is let go. */
    fun onPracticeCompleted(threadId: String) {
        // Clears the screen only when the presenter has already dropped the thread; a kept thread
        // leaves its messages shown.
        if (thread == null) chatAdapter.setItems(emptyList())
        updateInput()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragConversationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvChat.adapter = chatAdapter
        binding.btnSend.setOnClickListener { send() }
        binding.btnFinish.setOnClickListener { finish() }
        thread = arguments?.getString(THREAD)?.let { Gson().fromJson(it, ThreadRes.Thread::class.java) }
        thread?.let { ApiClient.get(requireContext(), ApiEndpoints.aiMessages(it.id)).enqueue(MessagesCallback()) }
        updateInput()
    }

    private fun updateInput() {
        // Example: with no thread yet, open is true and Finish is disabled; a completed thread
        // disables all three controls.
        val open = thread?.completed != true
        binding.etMessage.isEnabled = open
        binding.btnSend.isEnabled = open
        binding.btnFinish.isEnabled = open && thread != null
    }

    private fun send() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty()) return
        val context = requireContext()
        val current = thread
        if (current == null) {
            // With no thread yet, the thread is created first, titled with the message's first 40
            // characters.
            val body = RequestBuilder.build(context, JSONObject().put("title", text.take(40)))
            ApiClient.post(context, body, ApiEndpoints.aiThreads()).enqueue(object : ApiCallback(requireActivity()) {
                override fun onSuccess(response: String) {
                    thread = Gson().fromJson(response, CreateThreadRes::class.java).thread
                    updateInput()
                    // The recursive call finds the new thread and reads the same text again,
                    // because the field is cleared only after a message is posted.
                    send()
                }
            })
            return
        }
        val body = RequestBuilder.build(context, JSONObject().put("message", text))
        ApiClient.post(context, body, ApiEndpoints.aiMessages(current.id)).enqueue(MessagesCallback())
        binding.etMessage.setText("")
    }

    private fun finish() {
        val current = thread ?: return
        val context = requireContext()
        val body = RequestBuilder.build(context, JSONObject())
        ApiClient.post(context, body, ApiEndpoints.aiCompleteThread(current.id)).enqueue(object : ApiCallback(requireActivity()) {
            override fun onSuccess(response: String) {
                // The thread from the answer replaces the current one, so updateInput follows its
                // completed flag.
                thread = Gson().fromJson(response, CreateThreadRes::class.java).thread
                updateInput()
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("practice_completed").putExtra("threadId", current.id))
            }
        })
    }

    /** The thread's messages, as the server answers a load or a sent message. */
    inner class MessagesCallback : ApiCallback(requireActivity()) {
        override fun onSuccess(response: String) {
            chatAdapter.setItems(Gson().fromJson(response, Array<ChatRes>::class.java).toList())
            // Scrolls to the last message after each replacement.
            binding.rvChat.scrollToPosition(chatAdapter.itemCount - 1)
        }
    }

    companion object {
        private const val THREAD = "thread"

        /** A conversation in the given thread ([ThreadRes.Thread] as JSON). */
        fun newInstance(thread: String?) = ConversationFragment().apply {
            arguments = Bundle().apply { putString(THREAD, thread) }
        }
    }
}
