/*
 * Tests sign-up and phone verification. signUp, which other tests use as well, fills the sign-up
 * form, taps the button and returns the first intent the screen starts. The test checks that the
 * code screen gets the country code and local number, that the server holds an unverified account
 * under the full number, and that entering the code the server recorded verifies it on both sides.
 * A second booking by the new student is then refused.
 */
package com.ralvenix

import android.content.Intent
import com.ralvenix.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AuthEndpoints

/** Signs up on the sign-up screen with [name] and [phone] (Israel's code); the code screen it opens. */
fun signUp(name: String, phone: String): Intent = Robolectric.buildActivity(SignupActivity::class.java).use { controller ->
    val activity = controller.setup().get()
    activity.binding.editFName.setText(name)
    activity.binding.editPhone.setText(phone)
    activity.binding.btnSignup.performClick()
    var next: Intent? = null
    // Waits until the screen has started its next screen, then keeps that intent.
    assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
    next!!
}

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {

    @Test
    fun aNewPhoneSignsUpAndItsCodeVerifiesIt() {
        val server = TestBackend.start()
        val auth = AuthEndpoints.of(server)
        val toOtp = signUp("Noa", "0522345678")
        assertEquals(OTPActivity::class.java.name, toOtp.component?.className)
        assertEquals("+972", toOtp.getStringExtra("countryCode"))
        // The leading 0 is dropped: "0522345678" is passed on as "522345678" with the country
        // code.
        assertEquals("522345678", toOtp.getStringExtra("phoneNumber"))
        // The server keys the user by the full international number.
        val user = auth.userByPhone("+972522345678")!!
        // A new account starts unverified.
        assertEquals(0, server.state.account(user.id)["verified"].asInt)

        // the code screen sends the code on entry; the code the server sent verifies the phone
        Robolectric.buildActivity(OTPActivity::class.java, toOtp).use { controller ->
            val activity = controller.setup().get()
            // The code screen asks for a code as soon as it opens; this waits until the server has
            // recorded one for the number.
            assertTrue(idleMainUntil { auth.codes.containsKey("+972522345678") })
            activity.binding.otpView.setText(auth.codes["+972522345678"])
            activity.binding.btnVerify.performClick()
            var next: Intent? = null
            assertTrue(idleMainUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
            assertEquals(MainUserActivity::class.java.name, next!!.component?.className)
            // After verification the home screen is asked to go straight to booking.
            assertTrue(next!!.getBooleanExtra("needToNavigateBook", false))
            assertEquals(1, AppUtils.getSavedUser(activity)!!.user.isPhoneVerified)
        }
        // The server's account is now marked as verified too.
        assertEquals(1, server.state.account(user.id)["verified"].asInt)

        // a new student has the free trial and no plan: a second session is refused
        val date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(2)
        assertEquals(200, server.post("api/book", user.token, """{"date":"$date","startTime":"10:00","teacherId":101}"""))
        // The same day at a later hour is refused with 422.
        assertEquals(422, server.post("api/book", user.token, """{"date":"$date","startTime":"12:00","teacherId":101}"""))
    }
}
