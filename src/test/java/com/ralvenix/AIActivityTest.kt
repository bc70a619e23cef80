/*
 * Drives the chat screen for one homework thread from start to end against the in-process test
 * backend. The test logs in and opens the activity with a thread JSON and a topic string. It then
 * sends one message through the conversation fragment and checks both the rendered rows and what
 * the backend stored.
 */
package com.ralvenix

import android.content.Intent
import android.widget.TextView
import adapters.ChatAdapter
import com.ralvenix.fragments.ConversationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.ReportsEndpoints
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AIActivityTest {

    @Test
    fun theHomeworkConversationGoesOnInTheSessionsThread() {
        val server = TestBackend.start()
        val context = RuntimeEnvironment.getApplication()
        logIn(context, "student-token-1")
        // The thread is passed as raw JSON; its id hw1 is the key the backend's message store is
        // read with at the end.
        val thread = """{"id":"hw1","title":"Homework: travel plans","created_at":"2026-12-12T18:30:00Z","completed":false}"""
        val intent = Intent(context, AIActivity::class.java)
            .putExtra("thread", thread).putExtra("topic", "Sat, 12 Dec 2026")
        Robolectric.buildActivity(AIActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            assertEquals("Sat, 12 Dec 2026", activity.binding.tvTopic.text.toString())
            val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single().binding
            val adapter = chat.rvChat.adapter as ChatAdapter
            // One row is present before anything is sent, so a send must bring the count to three:
            // that row, the student's line and the reply.
            assertTrue(idleMainUntil { adapter.itemCount == 1 })
            chat.etMessage.setText("I am going to Rome in May")
            chat.btnSend.performClick()
            assertTrue(idleMainUntil { adapter.itemCount == 3 })
            // Forces a layout pass so the rows are bound to child views before their text is read.
            chat.rvChat.layOut()
            val shown = (0 until chat.rvChat.childCount).map { chat.rvChat.getChildAt(it).findViewById<TextView>(R.id.tvMessage).text.toString() }
            assertEquals("I am going to Rome in May", shown[1])
            // The reply counts the words of the sent sentence, which has seven.
            assertEquals("You used 7 words. Where are you going next?", shown[2])
        }
        // Read after the activity is closed: all three messages are stored under hw1, so the
        // exchange was saved as well as shown.
        assertEquals(3, server.let { ReportsEndpoints.state(it).messages["hw1"]!!.size() })
    }
}
