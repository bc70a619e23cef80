/*
 * Drives ForgotPasswordActivity without a logged-in user: an address is typed and submitted, and
 * resetLinksSent on the test backend records each address the server accepted. Valid, empty,
 * malformed and unknown addresses are checked, together with the screen's reaction to each.
 */
package com.ralvenix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    /**
     * Types the address and submits; check runs inside use while the activity still exists.
     */
    private fun submit(email: String, check: (ForgotPasswordActivity) -> Unit) {
        Robolectric.buildActivity(ForgotPasswordActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editEmail.setText(email)
            activity.binding.btnSubmit.performClick()
            check(activity)
        }
    }

    @Test
    fun theServerSendsTheResetLinkAndTheScreenCloses() {
        submit("dana@example.com") { activity ->
            assertTrue(idleMainUntil { activity.isFinishing })
            // The success toast is the server's own message, naming the address.
            assertEquals("We have emailed your password reset link to dana@example.com.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf("dana@example.com"), server.state.resetLinksSent)
    }

    @Test
    fun emptyAndMalformedAddressesAreCaughtBeforeSending() {
        submit("") { activity ->
            assertEquals(activity.getString(R.string.enter_email), activity.binding.layoutEmail.error)
        }
        // "dana@" has no domain, so it fails the format check rather than the empty check.
        submit("dana@") { activity ->
            assertEquals(activity.getString(R.string.invalid_email), activity.binding.layoutEmail.error)
        }
        // Neither bad address reached the server.
        assertTrue(server.state.resetLinksSent.isEmpty())
    }

    @Test
    fun anUnknownAddressShowsTheServersMessage() {
        // The server rejects an address it doesn't know, and its message is shown as a toast.
        submit("nobody@example.com") { activity ->
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() != null })
            assertEquals("We can't find a user with that email address.", ShadowToast.getTextOfLatestToast())
        }
    }
}
