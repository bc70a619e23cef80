/*
 * Tests the session report screen with a real report. open fetches appointment 41's report from
 * the test backend using the student's bearer token and passes the raw answer in the "data" extra,
 * as the home screen would. The first test reads the filled views: word lists, comment, material
 * rows, scores and level. The second taps words and corrections to check what text-to-speech says,
 * and checks the intent each material row or button starts. The screen is returned after its
 * controller is closed, so the caller can check that the speech engine was shut down.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class SessionReportActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /** The report as the home screen passes it on: the server's answer, as the "data" extra; the screen, closed after [check]. */
    private fun open(check: (SessionReportActivity) -> Unit): SessionReportActivity {
        val request = Request.Builder().url(server.url + "api/appointments/41/report")
            .header("Authorization", "Bearer student-token-1").build()
        // A blocking call on the test thread. use closes the response once the body is read into a
        // string.
        val report = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        val intent = Intent(RuntimeEnvironment.getApplication(), SessionReportActivity::class.java).putExtra("data", report)
        // use closes the controller after check, which destroys the screen; the returned activity
        // is already destroyed.
        return Robolectric.buildActivity(SessionReportActivity::class.java, intent).use { controller ->
            controller.setup().get().also(check)
        }
    }

    @Test
    fun showsTheTeachersReportHomeworkAndLevel() {
        open { activity ->
            val b = activity.binding
            assertEquals(View.VISIBLE, b.llMain.visibility)
            assertEquals(2, b.rvWords.adapter!!.itemCount)
            assertEquals(2, b.rvNewWords.adapter!!.itemCount)
            assertEquals(1, b.rvSentences.adapter!!.itemCount)
            assertEquals("Great progress with the past tense. Keep reading aloud.", b.tvComment.text.toString())
            // One visibility per material row, in the order listed below: only the article, kids
            // lesson and grammar video rows show.
            assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
                listOf(b.llArticle, b.llBusinessArticle, b.llGrammar, b.llReadingWorksheet, b.llKidsLesson, b.llGrammarVideo).map { it.visibility })
            assertEquals("Animals at the zoo", b.tvKidsLessons.text.toString())
            // scores under 100 are shown ten times larger
            assertEquals(listOf("70", "650", "80", "120", "60"),
                listOf(b.tvFluency, b.tvGrammer, b.tvPronunciation, b.tvComprehension, b.tvLexical).map { it.text.toString() })
            // Level number, current level and next level come from the report's level data.
            assertEquals("Level 4", b.tvLevel.text.toString())
            assertEquals("Intermediate", b.tvCurrentLevel.text.toString())
            assertEquals("Upper-intermediate", b.tvNextLevel.text.toString())
            assertEquals(View.VISIBLE, b.btnAIHomework.visibility)
            assertEquals(View.VISIBLE, b.btnInvite.visibility)
        }
    }

    @Test
    fun tapsSpeakWordsAndCorrectionsAndOpenTheMaterialsWordsAndAiHomework() {
        val closed = open { activity ->
            val b = activity.binding
            // The second word row speaks its own word.
            b.rvWords.layOut().getChildAt(1).performClick()
            assertEquals("schedule", shadowOf(activity.tts).lastSpokenText)
            val sentence = b.rvSentences.layOut().getChildAt(0)
            // Tapping the correction view inside the sentence row speaks the corrected sentence.
            sentence.findViewById<View>(R.id.tvCorrection).performClick()
            assertEquals("Yesterday I went to the market.", shadowOf(activity.tts).lastSpokenText)

            // Each tap takes the next started intent off the queue, so each call sees only the
            // screen that its own tap opened.
            fun opened(view: View): Intent {
                view.performClick()
                return shadowOf(activity).nextStartedActivity
            }
            val article = opened(b.llArticle)
            assertEquals(ArticleDetailActivity::class.java.name, article.component?.className)
            // The article row passes the material's id and its type.
            assertEquals(5, article.getIntExtra("id", 0))
            assertEquals("ARTICLE", article.getStringExtra("material_type"))
            assertEquals("https://example.com/lessons/animals.pdf", opened(b.llKidsLesson).getStringExtra("link"))
            assertEquals("https://www.youtube.com/watch?v=past-simple", opened(b.llGrammarVideo).getStringExtra("videoLink"))
            val words = opened(b.btnClick)
            assertEquals(WordsActivity::class.java.name, words.component?.className)
            // The flag tells the words screen it was opened from a report.
            assertTrue(words.getBooleanExtra("isFromReport", false))
            val ai = opened(b.btnAIHomework)
            assertEquals(AIActivity::class.java.name, ai.component?.className)
            assertEquals("Sat, 12 Dec 2026", ai.getStringExtra("topic"))
            // The thread extra is JSON text that holds the homework item with id hw1.
            assertTrue(ai.getStringExtra("thread")!!.contains("\"id\":\"hw1\""))
        }
        // Closing the controller destroyed the screen, and that shut down its speech engine.
        assertTrue(shadowOf(closed.tts).isShutdown)
    }
}
