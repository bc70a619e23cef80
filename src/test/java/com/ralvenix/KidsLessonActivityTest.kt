/*
 * Drives the lesson list screen under Robolectric against the test backend, once for each material
 * type passed in the "material_type" extra. setUp starts the backend and logs in a student before
 * every test. open then builds the screen, and each test waits for the two rows the backend
 * returns, clicks a row and reads the next started activity. open returns the activity after its
 * controller has closed, so the first test can also check that the text-to-speech engine was shut
 * down during teardown.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lays the list out so its rows exist, and returns row [position]. */
fun RecyclerView.row(position: Int): View {
    // A freshly bound RecyclerView has no view holders until a layout pass runs, so the lookup
    // needs layOut first; the !! turns a row that is still missing into an immediate failure.
    layOut()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class KidsLessonActivityTest {

    @Before
    fun setUp() {
        TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /** Opens the screen, runs [check] on it, closes it; the closed screen. */
    private fun open(type: String, check: (KidsLessonActivity) -> Unit): KidsLessonActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsLessonActivity::class.java)
            .putExtra("material_type", type)
        // use closes the controller after check returns, so the activity handed back has already
        // been torn down, and callers can assert on state that only destruction changes.
        return Robolectric.buildActivity(KidsLessonActivity::class.java, intent).use { it.setup().get().also(check) }
    }

    @Test
    fun aKidsLessonIsSpokenAndOpensAsPdf() {
        val closed = open("KIDS LESSON") { activity ->
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 2 })
            assertEquals(activity.getString(R.string.kids_lessons), activity.toolbarBinding().toolbar.title)
            val row = activity.binding.recyclerView.row(0)
            // Tapping the speaker icon speaks the row's title instead of opening the row, and the
            // shadow keeps the last text passed to the engine.
            row.findViewById<View>(R.id.ivSpeak).performClick()
            assertEquals("Animals on the farm", shadowOf(activity.tts).lastSpokenText)
            // A tap on the row itself, not on the icon, opens the PDF viewer with the same title
            // and a link ending in the lesson's PDF path.
            row.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PDFViewerActivity::class.java.name, started.component?.className)
            assertEquals("Animals on the farm", started.getStringExtra("title"))
            assertTrue(started.getStringExtra("link")!!.endsWith("api/lessons/1.pdf"))
        }
        // This sits outside the block because the shutdown only happens once use has destroyed the
        // activity.
        assertTrue(shadowOf(closed.tts).isShutdown)
    }

    @Test
    fun aGrammarVideoOpensThePlayer() {
        open("GRAMMAR VIDEO") { activity ->
            assertTrue(idleMainUntil { activity.mAdapter.itemCount == 2 })
            // For the grammar video type, a row opens the full-screen player with a video link
            // instead of the PDF viewer.
            activity.binding.recyclerView.row(1).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(FullScreenVideoActivity::class.java.name, started.component?.className)
            assertEquals("https://youtu.be/pS1mPlE0002", started.getStringExtra("videoLink"))
        }
    }
}
