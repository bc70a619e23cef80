/*
 * Checks IrregularVerbsActivity: its list of 15 verbs, that tapping each form of a verb speaks it
 * through the activity's text-to-speech engine, and that destroying the activity shuts the engine
 * down.
 */
package com.ralvenix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IrregularVerbsActivityTest {

    @Test
    fun eachFormOfAVerbIsSpokenWhenTapped() {
        Robolectric.buildActivity(IrregularVerbsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            assertEquals(15, activity.mAdapter.itemCount)
            // Row 2 holds break, broke, broken.
            val row = activity.binding.rvVerbs.row(2)
            // Clicks the given form's view and returns the last text the shadow text-to-speech
            // engine was asked to speak.
            val spoken = { id: Int -> row.findViewById<android.view.View>(id).performClick(); shadowOf(activity.tts).lastSpokenText }
            assertEquals("break", spoken(R.id.tvBaseForm))
            assertEquals("broke", spoken(R.id.tvPastSimple))
            assertEquals("broken", spoken(R.id.tvPastParticiple))
            // Destroying the activity has to shut the text-to-speech engine down.
            controller.destroy()
            assertTrue(shadowOf(activity.tts).isShutdown)
        }
    }
}
