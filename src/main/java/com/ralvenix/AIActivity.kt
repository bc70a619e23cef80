/*
 * Shows the topic extra under the toolbar and hosts one ConversationFragment, built from the
 * thread extra, in chatContainer.
 */
package com.ralvenix

import android.view.LayoutInflater
import com.ralvenix.databinding.ActivityAiBinding
import com.ralvenix.fragments.ConversationFragment

/**
 * The AI homework of a session: the conversation in the session's thread (`thread`, JSON), under
 * its `topic`.
 */
class AIActivity : BaseActivity<ActivityAiBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityAiBinding = ActivityAiBinding::inflate

    override fun onInit() {
        setupToolbar()
        setToolbarTitle(getString(R.string.ai_homework))
        binding.tvTopic.text = intent.getStringExtra("topic")
        // After recreation, such as a rotation, the fragment manager restores the fragment itself.
        // This check keeps a second one from being added, and commitNow adds the fragment before
        // onInit returns.
        if (supportFragmentManager.findFragmentById(R.id.chatContainer) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.chatContainer, ConversationFragment.newInstance(intent.getStringExtra("thread")))
                .commitNow()
        }
    }
}
