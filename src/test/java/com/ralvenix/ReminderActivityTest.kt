/*
 * Checks the reminder screen from load to save against the test backend, with a logged-in student.
 * The icons first show what the server holds, taps change them, and the toolbar's save action
 * sends them back. The test then reads the stored row straight from the server's settings store
 * and compares each field. A second opening shows the screen loads the new choices again.
 */
package com.ralvenix

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import server.SettingsEndpoints

@RunWith(RobolectricTestRunner::class)
class ReminderActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun open(check: (ReminderActivity) -> Unit) {
        Robolectric.buildActivity(ReminderActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            // Waiting for the full-screen layout to turn visible lets the load finish before any
            // icon state is read.
            assertTrue(idleMainUntil { activity.binding.llFullScreen.visibility == View.VISIBLE })
            check(activity)
        }
    }

    @Test
    fun theRemindersAreLoadedChangedSavedAndShownAgain() {
        open { activity ->
            with(activity.binding) {
                assertTrue(ivWhatsapp30Min.isSelected)
                assertTrue(ivEmail10Min.isSelected)
                ivWhatsapp3Hours.performClick()
                // Selecting the three-hour option cleared the thirty-minute one, so the options of
                // that group exclude each other.
                assertFalse(ivWhatsapp30Min.isSelected)
                ivIvr2525Min.performClick()
            }
            activity.toolbarBinding().toolbar.menu.performIdentifierAction(R.id.miSave, 0)
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your reminders have been saved." })
        }
        // The store is keyed by user id. Each option is read as 1 or 0, in the order of the names
        // listed below.
        val saved = SettingsEndpoints.store(server).reminders[1]!!
        assertEquals(listOf(1, 0, 0, 1, 1), listOf("has_whatsapp_3_hours", "has_whatsapp_30_minutes",
            "has_whatsapp_5_minutes", "has_email_10_minutes_zoom_data", "has_ivr_2_5_minutes").map { saved[it].asInt })
        // No entry for user 2 shows that saving touched only the logged-in user's row.
        assertNull(SettingsEndpoints.store(server).reminders[2])
        open { activity ->
            with(activity.binding) {
                assertTrue(ivWhatsapp3Hours.isSelected && ivIvr2525Min.isSelected)
                assertFalse(ivWhatsapp30Min.isSelected)
            }
        }
    }
}
