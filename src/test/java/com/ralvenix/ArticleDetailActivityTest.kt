/*
 * Tests the material detail screen, a view pager whose pages are fed by the test backend: a word
 * list, the article text in a WebView, reading questions and vocabulary. open starts the screen
 * for one id and type, waits for its content, runs the checks and returns the activity after use
 * has closed it, so a test can inspect it afterward. tts reads a private TextToSpeech field by
 * reflection, and page finds the single fragment of a given class. The tests cover paging, word
 * links, the translation balloon, speech state, the grammar type and submitting answers.
 */
package com.ralvenix

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ralvenix.fragments.ArticleFragment
import com.ralvenix.fragments.GrammarFragment
import com.ralvenix.fragments.ReadingComprehensionFragment
import com.ralvenix.fragments.VocabularyFragment
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.MaterialsEndpoints

@RunWith(RobolectricTestRunner::class)
class ArticleDetailActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /** Opens the material, runs [check] on the screen, closes it; the closed screen. */
    private fun open(id: Int, type: String, check: (ArticleDetailActivity) -> Unit): ArticleDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity::class.java)
            .putExtra("id", id).putExtra("material_type", type)
        return Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            // Waiting for the content container to show means the material has loaded before check
            // looks at the pages.
            assertTrue(idleMainUntil { activity.binding.llFullScreen.visibility == View.VISIBLE })
            check(activity)
            activity
        }
    }

    /**
     * getDeclaredField looks only at the receiver's own runtime class, so this throws for a class
     * that does not itself declare tts.
     */
    private fun Any.tts(): TextToSpeech = javaClass.getDeclaredField("tts").apply { isAccessible = true }.get(this) as TextToSpeech

    /**
     * single throws if none or more than one fragment of type F is attached.
     */
    private inline fun <reified F> ArticleDetailActivity.page(): F =
        supportFragmentManager.fragments.filterIsInstance<F>().single()

    @Test
    fun anArticlesPagesReadAndStepAndAWordOpensItsBalloon() {
        // The language preference picks the translation shown in the balloon, here Polish.
        AppUtils.savePreference(RuntimeEnvironment.getApplication(), "language", "pl")
        val closed = open(1, "ARTICLE") { activity ->
            assertEquals("A weekend in the mountains", activity.binding.toolbar.title)
            // An article has four pages, and tab 1 is the article text.
            assertEquals(4, activity.binding.vpArticle.adapter!!.count)
            assertEquals(activity.getString(R.string.article), activity.binding.pageIndicatorView.getTabAt(1)!!.text)
            // The word the user keeps among their favourites is marked.
            assertEquals("★ village\nhiked", activity.page<GrammarFragment>().binding.tvWords.text.toString())

            activity.page<GrammarFragment>().binding.navigation.llNext.performClick()
            // Next on the first page moves the pager to page 1, and previous on the article page
            // returns it to 0.
            assertEquals(1, activity.binding.vpArticle.currentItem)
            val article = activity.page<ArticleFragment>()
            val web = shadowOf(article.binding.webView)
            // Vocabulary words become links whose href is the word itself.
            assertTrue(web.lastLoadDataWithBaseURL.data.contains("href=\"village\""))
            article.binding.navigation.llPrevious.performClick()
            assertEquals(0, activity.binding.vpArticle.currentItem)

            // A tap on a word in the page calls the page's bridge, which opens the balloon.
            (web.getJavascriptInterface("Android") as ArticleFragment.WordPopupBridge).showPopup("village")
            // Runs the main looper for the full wait so the posted balloon is shown before its
            // view is read.
            idleMainUntil(200) { false }
            val balloon = activity.balloon.getContentView()
            assertEquals("village", balloon.findViewById<TextView>(R.id.tvWord).text.toString())
            assertEquals("wieś", balloon.findViewById<TextView>(R.id.tvTranslation).text.toString())
            balloon.findViewById<View>(R.id.imgPronunciation).performClick()
            // The pronunciation icon speaks through the activity's own tts field.
            val tts = ArticleDetailActivity::class.java.getDeclaredField("tts").apply { isAccessible = true }
            assertEquals("village", shadowOf(tts.get(activity) as TextToSpeech).lastSpokenText)

            // The vocabulary page lists the words; a tap opens the same balloon.
            activity.page<VocabularyFragment>().binding.rvVocabulary.row(1).performClick()
            assertEquals("hiked", activity.balloon.getContentView().findViewById<TextView>(R.id.tvWord).text.toString())
            assertEquals("wędrowaliśmy", activity.balloon.getContentView().findViewById<TextView>(R.id.tvTranslation).text.toString())
        }
        // Closing the screen shuts its speech engine down.
        assertTrue(shadowOf(closed.tts()).isShutdown)
    }

    @Test
    fun aVocabularyWordInsideALongerWordOrAnEarlierLinkIsNotLinked() {
        // "hike" is only part of "hiked", which is already a link when "hike" is looked for
        val vocabulary = MaterialsEndpoints.of(server).material(1)!!.getAsJsonArray("vocabulary")
        // Adds a copy of the second vocabulary entry with its word changed to hike, so the
        // material has three words to link.
        vocabulary.add(vocabulary[1].asJsonObject.deepCopy().apply { addProperty("word", "hike") })
        open(1, "ARTICLE") { activity ->
            val html = shadowOf(activity.page<ArticleFragment>().binding.webView).lastLoadDataWithBaseURL.data
            // The hiked link appears exactly as written, and hike gets no link of its own inside
            // it.
            assertTrue(html, html.contains("We <a style=\"color:black;text-decoration:none;\" href=\"hiked\" onclick=\"showAndroidToast(this); return false;\">hiked</a> to a lake"))
            // Splitting on "<a " gives one more piece than there are anchors, so 3 pieces mean 2
            // links: village and hiked only.
            assertEquals(2, html.split("<a ").size - 1)
        }
    }

    @Test
    fun theSpeechButtonFollowsTheEngineCallingFromItsOwnThread() {
        open(1, "ARTICLE") { activity ->
            val article = activity.page<ArticleFragment>()
            val engine = shadowOf(article.tts())
            // Completes the engine's setup as a successful init would, before the progress
            // callbacks are fired.
            engine.onInitListener.onInit(TextToSpeech.SUCCESS)
            // Runs a listener callback on a new thread and joins it; any exception thrown there,
            // such as one from touching views off the main thread, fails the assertion.
            fun fromEngine(call: (UtteranceProgressListener) -> Unit) {
                var error: Throwable? = null
                Thread { try { call(engine.utteranceProgressListener) } catch (e: Throwable) { error = e } }.apply { start(); join() }
                assertNull(error)
            }
            // The icon is told apart by the resource id its drawable was created from.
            val icon = { shadowOf(article.binding.ivPlayPause.drawable).createdFromResId }
            // The engine's thread leaves the view alone; the icon changes on the main thread.
            fromEngine { it.onStart("TTS_UTTERANCE_ID") }
            // Before the main looper runs, the icon is still play; idling it applies the posted
            // switch to pause, and onDone likewise waits for the looper.
            assertEquals(R.drawable.play, icon())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.drawable.pause, icon())
            fromEngine { it.onDone("TTS_UTTERANCE_ID") }
            assertEquals(R.drawable.pause, icon())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.drawable.play, icon())
        }
    }

    @Test
    fun grammarMaterialHasTheArticleAndVocabularyPagesOnly() {
        open(4, "GRAMMAR") { activity ->
            assertEquals(2, activity.binding.vpArticle.adapter!!.count)
            val article = activity.page<ArticleFragment>()
            assertEquals(View.GONE, article.binding.navigation.llPrevious.visibility)
            assertTrue(shadowOf(article.binding.webView).lastLoadDataWithBaseURL.data.contains("present simple"))
            assertEquals(View.GONE, activity.page<VocabularyFragment>().binding.navigation.llNext.visibility)
        }
    }

    @Test
    fun theQuestionsAreAnsweredOnceAllHaveAnAnswerAndTheAttemptsOpen() {
        open(1, "ARTICLE") { activity ->
            val page = activity.page<ReadingComprehensionFragment>()
            val groups = (0 until page.binding.llQuestions.childCount).map { page.binding.llQuestions.getChildAt(it) }
                .filterIsInstance<RadioGroup>()
            // Material 1 has two questions, one radio group each.
            assertEquals(2, groups.size)
            (groups[0].getChildAt(1) as RadioButton).isChecked = true
            page.binding.btnSubmit.performClick()
            // With one question unanswered, submit only shows a toast and sends no attempt.
            assertEquals(activity.getString(R.string.answer_all_questions), ShadowToast.getTextOfLatestToast())
            assertTrue(MaterialsEndpoints.of(server).attempts.isEmpty())

            (groups[1].getChildAt(0) as RadioButton).isChecked = true
            page.binding.btnSubmit.performClick()
            assertTrue(idleMainUntil { MaterialsEndpoints.of(server).attempts.size == 1 })
            // The attempts page shows B as the key for the first question, which was answered B,
            // so the second answer A is the wrong one and the score is 1 of 2.
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your answers have been saved: 1 of 2 correct." })
            // Answers are stored as option letters joined by commas in question order: the second
            // button of group 0 is B, and the first of group 1 is A.
            assertEquals("B,A", MaterialsEndpoints.of(server).attempts[0].answer)

            page.binding.btnAttempts.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(AttemptsActivity::class.java.name, intent.component?.className)
            assertEquals("ARTICLE", intent.getStringExtra("material_type"))
            // The attempts screen is built from the intent the click produced, so it gets exactly
            // the extras the detail screen sent.
            Robolectric.buildActivity(AttemptsActivity::class.java, intent).use { controller ->
                val attempts = controller.setup().get()
                assertTrue(idleMainUntil { attempts.mAdapter.itemCount == 1 })
                assertEquals(View.GONE, attempts.binding.layoutPlaceholder.llPlaceHolder.visibility)
                val answers = attempts.binding.recyclerView.row(0).findViewById<TextView>(R.id.tvAnswers).text.toString()
                // Each attempt row lists a question with the student's letter and the correct
                // letter.
                assertTrue(answers, answers.startsWith("How did they travel?\nYour answer: B  Correct answer: B"))
            }
        }
    }
}
