/*
 * Opens the PDF viewer with a title and a lesson link on the test backend. It checks the toolbar
 * title and that the speak menu item hands the title to text-to-speech. It then polls the cache
 * directory until a downloaded PDF appears.
 */
package com.ralvenix

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PDFViewerActivityTest {

    @Test
    fun theLessonPdfIsFetchedAndTheMenuSpeaksTheTitle() {
        val server = TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PDFViewerActivity::class.java)
            .putExtra("title", "Animals on the farm")
            .putExtra("link", server.url + "api/lessons/1.pdf")
        Robolectric.buildActivity(PDFViewerActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            assertEquals("Animals on the farm", activity.toolbarBinding().toolbar.title)
            shadowOf(activity).clickMenuItem(R.id.action_speak)
            assertEquals("Animals on the farm", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

            // The view renders only on a device (Robolectric has no PdfRenderer): the job is followed
            // to the file it downloads, and the screen closes before the main thread would render it.
            val pdf = { app.cacheDir.listFiles().orEmpty().firstOrNull { it.name.endsWith(".pdf") && it.length() > 0 } }
            // Waits at most 20 seconds, checking about every 20 ms, since the download runs off
            // the main thread and idling the looper alone does not finish it.
            val deadline = System.currentTimeMillis() + 20_000
            while (pdf() == null && System.currentTimeMillis() < deadline) {
                // its download may wait for the main thread; its rendering there fails (no PdfRenderer)
                runCatching { shadowOf(Looper.getMainLooper()).idle() }
                Thread.sleep(20)
            }
            // Fails if no downloaded PDF appeared within the deadline.
            assertTrue(pdf() != null)
        }
    }
}
