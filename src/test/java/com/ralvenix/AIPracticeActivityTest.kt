/*
 * Checks the practice screen, where a conversation fragment and a history fragment share one
 * activity. Finishing a conversation clears the chat, adds it to the history list and leaves
 * sending enabled. A history entry then opens the chat screen on a completed thread.
 */
package com.ralvenix

import adapters.ChatAdapter
import com.ralvenix.fragments.ConversationFragment
import com.ralvenix.fragments.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AIPracticeActivityTest {

    @Test
    fun aFinishedPracticeJoinsTheHistoryAndANewOneCanStart() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
        Robolectric.buildActivity(AIPracticeActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            val fragments = activity.supportFragmentManager.fragments
            val conversation = fragments.filterIsInstance<ConversationFragment>().single().binding
            val history = fragments.filterIsInstance<HistoryFragment>().single().binding.listView
            // The history starts with one entry from the backend, so the finished practice should
            // make it two.
            assertTrue(idleMainUntil { history.adapter?.count == 1 })

            val chat = conversation.rvChat.adapter as ChatAdapter
            conversation.etMessage.setText("I would like a coffee")
            conversation.btnSend.performClick()
            // Two rows after one send: the student's line and the reply.
            assertTrue(idleMainUntil { chat.itemCount == 2 })
            conversation.btnFinish.performClick()
            assertTrue(idleMainUntil { history.adapter.count == 2 })
            // The new practice is listed first, and a history row's text begins with its first
            // message, ended by a newline.
            assertEquals("I would like a coffee", (history.adapter.getItem(0) as String).substringBefore('\n'))
            // Finishing empties the chat so a new practice starts blank.
            assertEquals(0, chat.itemCount)
            assertTrue(conversation.btnSend.isEnabled)

            history.performItemClick(null, 0, 0)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(AIActivity::class.java.name, opened.component?.className)
            // The thread extra is JSON, and the opened entry is marked completed.
            assertTrue(opened.getStringExtra("thread")!!.contains("\"completed\":true"))
        }
    }
}
