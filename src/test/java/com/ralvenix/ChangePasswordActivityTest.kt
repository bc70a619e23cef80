/*
 * Drives ChangePasswordActivity for logged-in user 1, whose server password starts as "secret1".
 * Each test fills the current, new and confirm fields, clicks submit and checks the screen, then
 * reads the stored password from the test backend's user list to show whether the change really
 * happened. Validation errors must stop the request before it is sent.
 */
package com.ralvenix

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

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        logIn(RuntimeEnvironment.getApplication(), "student-token-1")
    }

    /**
     * The three fields are filled in the order current, new, confirm, and check runs inside use
     * while the activity is still alive.
     */
    private fun submit(current: String, new: String, confirm: String, check: (ChangePasswordActivity) -> Unit) {
        Robolectric.buildActivity(ChangePasswordActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editCurrentPass.setText(current)
            activity.binding.editNewPass.setText(new)
            activity.binding.editCnfrmPass.setText(confirm)
            activity.binding.btnSubmit.performClick()
            check(activity)
        }
    }

    @Test
    fun theServerChangesThePasswordAndTheScreenCloses() {
        submit("secret1", "better9", "better9") { activity ->
            assertTrue(idleMainUntil { activity.isFinishing })
            // The success toast carries the server's message and the screen closes once the reply
            // arrives.
            assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals("better9", server.state.users.first { it.id == 1 }.password)
    }

    @Test
    fun aWrongCurrentPasswordShowsTheServersMessageAndStays() {
        submit("nope", "better9", "better9") { activity ->
            assertTrue(idleMainUntil { ShadowToast.getTextOfLatestToast() != null })
            assertEquals("The current password is incorrect.", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
        // A rejected attempt leaves the stored password unchanged.
        assertEquals("secret1", server.state.users.first { it.id == 1 }.password)
    }

    @Test
    fun emptyAndMismatchedFieldsAreCaughtBeforeSending() {
        // An empty current password is caught on the field's layout, not by the server.
        submit("", "better9", "better9") { activity ->
            assertEquals(activity.getString(R.string.enter_current_password), activity.binding.layoutCurrentPass.error)
        }
        submit("secret1", "better9", "better8") { activity ->
            assertEquals(activity.getString(R.string.password_mismatch), activity.binding.layoutConfirmPass.error)
            // The condition never holds, so the wait runs its full course; any reply that slipped
            // through would have posted its toast by the check that follows.
            idleMainUntil(300) { false }
            assertNull(ShadowToast.getTextOfLatestToast())
        }
        // Neither invalid attempt reached the server, so the password is unchanged.
        assertEquals("secret1", server.state.users.first { it.id == 1 }.password)
    }
}
