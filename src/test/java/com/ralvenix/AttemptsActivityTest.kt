/*
 * Checks that the attempts screen, opened with a material whose reading_comprehension list is
 * empty, shows its placeholder with the not-attempted text and leaves its adapter with no items.
 */
package com.ralvenix

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttemptsActivityTest {

    @Test
    fun noAttemptsYetShowsThePlaceholder() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        logIn(app, "student-token-1")
        // The material JSON travels as the "data" extra. Its empty reading_comprehension array is
        // the case under test.
        val data = """{"message":"Material","material":{"id":2,"name":"Sleep and memory","reading_comprehension":[]}}"""
        val intent = Intent(app, AttemptsActivity::class.java).putExtra("data", data).putExtra("material_type", "ARTICLE")
        Robolectric.buildActivity(AttemptsActivity::class.java, intent).use { controller ->
            val activity = controller.setup().get()
            // The test waits instead of checking once, because the placeholder may only show after
            // setup returns.
            assertTrue(idleMainUntil { activity.binding.layoutPlaceholder.llPlaceHolder.visibility == View.VISIBLE })
            assertEquals(activity.getString(R.string.notAttemptedYet), activity.binding.layoutPlaceholder.tvNoData.text.toString())
            assertEquals(0, activity.mAdapter.itemCount)
        }
    }
}
