/*
 * Checks the phone login screen against the backend's auth endpoints: a valid number sends a code
 * and opens the code screen, and an invalid one is refused before any request. AuthEndpoints.of
 * gives the test the server's record of issued codes, keyed by the number each code went to. The
 * tests read that record after the activity has closed.
 */
package com.ralvenix

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AuthEndpoints

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun theTypedNumberGoesAndOpensTheCodeScreen() {
        val auth = AuthEndpoints.of(TestBackend.start())
        Robolectric.buildActivity(LoginActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editPhone.setText("0502345678")
            activity.binding.btnContinue.performClick()
            var next: Intent? = null
            // The code screen starts only after the send request completes, so the wait keeps
            // polling and captures the intent into next as soon as one appears.
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            assertEquals(OTPActivity::class.java.name, next!!.component?.className)
            // The extra holds the typed number without its leading 0, so the ten digits typed
            // become nine.
            assertEquals("502345678", next!!.getStringExtra("phoneNumber"))
            assertTrue(next!!.getBooleanExtra("isFromLogin", false))
        }
        // the code went to Dana's number in international form, without the trunk 0
        assertEquals(setOf("+972502345678"), auth.codes.keys)
    }

    @Test
    fun anInvalidNumberIsRefusedBeforeSending() {
        val auth = AuthEndpoints.of(TestBackend.start())
        Robolectric.buildActivity(LoginActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            activity.binding.editPhone.setText("12")
            activity.binding.btnContinue.performClick()
            // The error sits on the text input layout, not on the edit text, and uses the
            // incorrect-phone string.
            assertEquals(activity.getString(R.string.validation_phone_incorrect), activity.binding.tilPhone.error)
        }
        // An empty code map shows that validation stopped the request on the device, rather than
        // the server refusing it.
        assertTrue(auth.codes.isEmpty())
    }
}
