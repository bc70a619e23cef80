/*
 * Opens WordsActivity as from a report, against a server restarted for each test, logged in as the
 * seeded student. open waits until the activity has saved the fetched words under the "words"
 * preference, then runs the checks. shown reads the order from the adapter, so no rows need
 * drawing.
 */
package com.ralvenix

import android.content.Intent
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WordsActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.start()
        logIn(context, "student-token-1")
    }

    private fun open(check: (WordsActivity) -> Unit) {
        val intent = Intent(context, WordsActivity::class.java).putExtra("isFromReport", true)
        Robolectric.buildActivity(WordsActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            // Fails the test if no words arrive within the 15 second default.
            assertTrue(idleMainUntil { AppUtils.getPreference(context, "words").isNotEmpty() })
            check(activity)
        }
    }

    private fun shown(activity: WordsActivity): List<String?> {
        val adapter = activity.binding.rvWords.adapter as adapters.WordAdapter
        return (0 until adapter.itemCount).map { adapter.getWord(it) }
    }

    @Test
    fun fromAReportTheNewestWordsComeFirstAndTheyCanBeSortedAToZ() {
        open { activity ->
            assertEquals(listOf("Thorough", "borrow", "Achieve", "schedule"), shown(activity))
            activity.binding.btnAZ.performClick()
            // The sort ignores case: plain string order would give Achieve, Thorough, borrow,
            // schedule, since capitals sort before lower-case letters.
            assertEquals(listOf("Achieve", "borrow", "schedule", "Thorough"), shown(activity))
        }
    }

    @Test
    fun theListDownloadsAsAFile() {
        open { activity ->
            activity.binding.btnDownload.performClick()
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() != null })
            assertEquals(activity.getString(R.string.downloadSuccess), ShadowToast.getTextOfLatestToast())
            val file = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "words.csv")
            // A header line, then one word per line in A-to-Z order, not the newest-first order
            // the screen opened with.
            assertEquals("word\nAchieve\nborrow\nschedule\nThorough\n", file.readText())
        }
    }
}
