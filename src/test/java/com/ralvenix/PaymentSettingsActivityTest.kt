/*
 * Tests the PayPal settings screen against the test backend with the seeded student logged in.
 * saveEmail opens the screen, types an email, taps the save menu item and runs the given checks.
 * progress reads the visibility of the loading overlay. A valid email is stored by the server
 * under user id 1. An empty one is stopped on the screen with a field error, and a malformed one
 * is refused by the server, whose message appears as a toast, so nothing is stored.
 */
package com.ralvenix

import android.view.View
import org.junit.Assert.assertEquals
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
class PaymentSettingsActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    private fun saveEmail(email: String, check: (PaymentSettingsActivity) -> Unit) {
        Robolectric.buildActivity(PaymentSettingsActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editPayPal.setText(email)
            activity.toolbarBinding().toolbar.menu.performIdentifierAction(R.id.action_save, 0)
            check(activity)
        }
    }

    private fun progress(activity: PaymentSettingsActivity) = activity.findViewById<View>(R.id.progressOverlay).visibility

    @Test
    fun thePayPalEmailIsKeptByTheServer() {
        saveEmail("dana.pay@example.com") { activity ->
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "Your payment settings have been saved." })
            // The overlay is hidden again once the server has answered.
            assertEquals(View.GONE, progress(activity))
        }
        assertEquals("dana.pay@example.com", SettingsEndpoints.store(server).payPalEmails[1])
    }

    @Test
    fun anEmptyEmailIsCaughtAndABadOneRefusedByTheServer() {
        saveEmail("") { activity ->
            assertEquals(activity.getString(R.string.please_fill_required_information), activity.binding.editPayPal.error)
        }
        saveEmail("dana-at-example") { activity ->
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() == "The PayPal email must be a valid email address." })
            // The overlay is also hidden after a refused save.
            assertEquals(View.GONE, progress(activity))
        }
        // Neither failed attempt left an email stored for user 1.
        assertNull(SettingsEndpoints.store(server).payPalEmails[1])
    }
}
